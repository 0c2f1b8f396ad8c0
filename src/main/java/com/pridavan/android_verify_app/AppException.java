package com.pridavan.android_verify_app;

/**
 * 应用程序异常:网络、HTTP 状态或数据解析出错
 */
public class AppException extends Exception {

	public static final byte TYPE_NETWORK = 0x01;
	public static final byte TYPE_HTTP_CODE = 0x02;
	public static final byte TYPE_HTTP_ERROR = 0x03;
	public static final byte TYPE_JSON = 0x04;

	private byte type;
	private int code;

	private AppException(byte type, int code, Exception cause) {
		super(cause == null ? "HTTP " + code : cause.toString(), cause);
		this.type = type;
		this.code = code;
	}

	public byte getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP_ERROR, 0, e);
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, 0, e);
	}

	public static AppException json(Exception e) {
		return new AppException(TYPE_JSON, 0, e);
	}
}
