/*
 * Login response: the shared errcode and errmsg plus a data payload. The payload has only a
 * getter, so code here never assigns it.
 */
package com.pridavan.android_verify_app.bean;

/**
 * 登录(OneCardLogin)的返回
 */
public class UserEntity extends Entity {

	private UserBean data;

	public UserBean getData() {
		return data;
	}
}
