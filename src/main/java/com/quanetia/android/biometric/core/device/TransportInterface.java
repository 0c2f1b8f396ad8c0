/*
 * Declares the package-private operations a transport link offers, each addressed by an int vid:
 * setup, control transfers, reads and writes, then close and free, plus a retry flag and type
 * queries.
 */
package com.quanetia.android.biometric.core.device;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

interface TransportInterface {

	/**
	 * 初始化底层控制请求
	 */
	int init() throws BiometricTransportException;

	/**
	 * 打开设备连接
	 */
	void open(int vid) throws BiometricTransportException;

	/**
	 * 获取设备序列号
	 */
	String getSerialNumber(int vid);

	/**
	 * 控制底层传输流程  (control command)(single command)
	 */
	void control(int vid, byte[] buffer, int buffer_length, int timeout) throws BiometricTransportException;

	/**
	 * 控制底层传输流程 (control command)(single command)
	 */
	void controlEx(int vid, int requestType, int request, int value, int index, byte[] buffer, int buffer_length,int timeout) throws BiometricTransportException;
	/**
	 * 读取底层的数据
	 */
	int read(int vid, byte[] buffer, int buffer_length, int timeout) throws BiometricTransportException;

	/**
	 * 写数据到底层
	 */
	void write(int vid, byte[] buffer, int buffer_length, int timeout) throws BiometricTransportException;

	/**
	 * 关闭设备连接
	 */
	void close(int vid) throws BiometricTransportException;

	/**
	 * 完全释放所有申请的内存空间
	 */
	void free(int vid) throws BiometricTransportException;

	/**
	 * 销毁此对象
	 */
	void destroy();

	/**
	 * 设置控制请求是否失败不抛出异常
	 */
	void setCtlRetryFlag(boolean flag);

	/**
	 * 获取通信类型
	 */
	TransportType getType();

	/**
	 * Returns the underlying connection as a plain Object, so callers must cast it to the type
	 * their transport uses.
	 */
	Object getConnectionService();

	/**
	 * 是否在连接过程中抛出异常
	 */
	boolean isConnectExcepted();
}
