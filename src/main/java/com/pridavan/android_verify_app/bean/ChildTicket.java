/*
 * Holds one ticket's child counters as text, which GdsConsumeResult.parse fills from the
 * "childTicket" object only for the "oneday" or "line" category codes.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;

/**
 * 儿童门票 核销后的状态
 * 
 */
public class ChildTicket implements Serializable {
	/**
	 * Fixed at 1 so serialized copies survive field changes; changing it makes older copies
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String childInited;	// 儿童初始化门票的个数
	private String childConsumeQuantity;	// 儿童消费门票的张数
	private String childReturnQuantity;// 儿童退票的张数
	private String childQuantity;	//儿童激活的门票数量
	/**
	 * parse sets all five fields on a new object, and a missing key aborts parsing, so a stored
	 * ChildTicket always has every field read from the reply.
	 */
	private String checkChildQuantity;	//儿童核销的门票数量
	
	public void setCheckChildQuantity(String checkChildQuantity) {
		this.checkChildQuantity = checkChildQuantity;
	}

	public String getCheckChildQuantity() {
		return checkChildQuantity;
	}

	public void setChildInited(String childInited) {
		this.childInited = childInited;
	}

	public void setChildConsumeQuantity(String childConsumeQuantity) {
		this.childConsumeQuantity = childConsumeQuantity;
	}

	public void setChildReturnQuantity(String childReturnQuantity) {
		this.childReturnQuantity = childReturnQuantity;
	}

	public void setChildQuantity(String childQuantity) {
		this.childQuantity = childQuantity;
	}

	public String getChildInited() {
		return childInited;
	}

	public String getChildConsumeQuantity() {
		return childConsumeQuantity;
	}

	public String getChildReturnQuantity() {
		return childReturnQuantity;
	}

	public String getChildQuantity() {
		return childQuantity;
	}
	
	
}
