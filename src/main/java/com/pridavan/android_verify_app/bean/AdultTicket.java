/*
 * Holds one ticket's adult counters as text, copied by GdsConsumeResult.parse from the
 * "adultTicket" object of a verification reply; each setter stores its value unchanged.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;

/**
 * 成人门票，儿童门票大人核销后的状态
 * 
 */
public class AdultTicket implements Serializable {
	/**
	 * Fixed at 1 so serialized copies stay readable when fields are added or removed; changing it
	 * makes older copies unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String inited;	// 已经初始化门票的个数
	private String consumeQuantity;	// 消费了门票的张数
	private String returnQuantity;// 退票的张数
	private String quantity;	//激活的门票数量
	private String checkQuantity;//核销的门票数量

	/**
	 * Callers parse these strings themselves; if any key is missing from the reply, parse fails
	 * before this object is kept.
	 */
	public String getCheckQuantity() {
		return checkQuantity;
	}

	public void setCheckQuantity(String checkQuantity) {
		this.checkQuantity = checkQuantity;
	}

	public String getInited() {
		return inited;
	}
	
	public String getConsumeQuantity() {
		return consumeQuantity;
	}
	
	public String getReturnQuantity() {
		return returnQuantity;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setReturnQuantity(String returnQuantity) {
		this.returnQuantity = returnQuantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public void setInited(String inited) {
		this.inited = inited;
	}
	
	public void setConsumeQuantity(String consumeQuantity) {
		this.consumeQuantity = consumeQuantity;
	}

	
	
}
