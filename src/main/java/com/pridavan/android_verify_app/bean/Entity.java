/*
 * Holds the errcode and errmsg fields shared by API responses. Subclasses such as UserEntity add
 * their payload, and callers compare errcode themselves.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;

/**
 * 接口返回的公共部分:errcode("00000" 为成功)与 errmsg
 */
public class Entity implements Serializable {

	private String errcode;
	private String errmsg;

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}
}
