/*
 * Declares the asynchronous server calls the app makes. Each takes its inputs plus an xUtils cache
 * callback and returns nothing, so results arrive only through that callback.
 */
package com.jx.http;

import org.xutils.common.Callback;

/**
 * 通用接口
 */

public interface WebServiceCommon {
	/**
	 * Asks the update service about the version code passed in.
	 */
	void update(String vesioncode, Callback.CacheCallback<String> callBack);
	/**
	 * 门票校验
	 */
	void checkTicket(String type,String ticketCode, Callback.CacheCallback<String> callBack);
	/**
	 * 卡校验入园
	 */
	void inPark(String type,String ticketCode,String num,String checkResult, Callback.CacheCallback<String> callBack);
	/**
	 * 设备注册
	 */
	void deviceRegist(String deviceNo, Callback.CacheCallback<String> callBack);
	/**
	 * 登录
	 */
	void login(String username,String pwd, Callback.CacheCallback<String> callBack);

	/**
	 * 人数溯源
	 */
	void upTianbao(String number, Callback.CacheCallback<String> callBack);
	/**
	 * 检测当前人数
	 */
	void CheckNumber(Callback.CacheCallback<String> callBack);
}
