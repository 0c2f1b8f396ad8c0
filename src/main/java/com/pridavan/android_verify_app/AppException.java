package com.pridavan.android_verify_app;

/**
 * 应用程序异常:网络、HTTP 状态或数据解析出错
 */
public class AppException extends Exception {

	private AppException(String message, Exception cause) {
		super(message, cause);
	}

	public static AppException http(int code) {
		return new AppException("HTTP " + code, null);
	}

	public static AppException http(Exception e) {
		return new AppException("HTTP 错误:" + e, e);
	}

	public static AppException network(Exception e) {
		return new AppException("网络异常:" + e, e);
	}

	public static AppException json(Exception e) {
		return new AppException("数据解析异常:" + e, e);
	}
}
