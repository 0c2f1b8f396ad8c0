/*
 * Serializable record of the logged-in user's uid, account, password, terminal id and print count.
 * All are strings that start empty, so a getter returns null only after a setter was given null.
 */
package com.pridavan.android_verify_app.bean;

import java.io.Serializable;

/**
 * 登录用户(ShareCookie 以序列化保存)
 */
public class User implements Serializable {

	/**
	 * Fixed so that saved copies still deserialize while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String uid = "";
	private String account = "";
	private String pwd = "";
	private String loginTerminalId = "";
	/**
	 * Print count kept as text, like the other fields.
	 */
	private String TC_PrintCount = "";

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getLoginTerminalId() {
		return loginTerminalId;
	}

	public void setLoginTerminalId(String loginTerminalId) {
		this.loginTerminalId = loginTerminalId;
	}

	public String getTC_PrintCount() {
		return TC_PrintCount;
	}

	public void setTC_PrintCount(String TC_PrintCount) {
		this.TC_PrintCount = TC_PrintCount;
	}
}
