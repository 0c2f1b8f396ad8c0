/*
 * Gives TransportInterface and ConfigurationInterface a base whose transport operations do
 * nothing, with init and read reporting 0, so subclasses override only what their link needs.
 * Subclasses must still supply getSerialNumber, setCtlRetryFlag and getConnectionService, which
 * this class does not implement. It keeps the Android context and a parameter map that the add,
 * remove and clear methods edit and log.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class TransportDevice implements TransportInterface,ConfigurationInterface {

	protected Context               context;
	/**
	 * Starts empty for each instance; adding a key again overwrites its earlier value.
	 */
	protected Map<String, Object>   parameters = new HashMap<>();

	public TransportDevice(Context context) {
		this.context = context;
	}
	/**
	 * 在此方法中完成底层打开设备各个请求包的配置
	 */
	@Override
	public int init() throws BiometricTransportException {
		return 0;
	}

	/**
	 * 打开设备连接
	 */
	@Override
	public void open(int vid) throws BiometricTransportException {

	}

	/**
	 * 控制底层传输流程  (control command)(single command)
	 */
	@Override
	public void control(int vid, byte[] buffer, int buffer_length, int timeout) throws BiometricTransportException {

	}

	/**
	 * 控制底层传输流程 (control command)(single command)
	 */
	@Override
	public void controlEx(int vid, int requestType, int request, int value, int index, byte[] buffer, int buffer_length, int timeout) throws BiometricTransportException {

	}

	/**
	 * Read data from input endpoint,then the read data save to the buffer.
	 */
	@Override
	public int read(int vid, byte[] buffer, int buffer_length, int timeout) throws BiometricTransportException {
		// Reports 0 bytes read unless a subclass overrides it.
		return 0;
	}

	/**
	 * Write the data in the buffer to the output endpoint.
	 */
	@Override
	public void write(int vid, byte[] buffer, int buffer_length, int timeout) throws BiometricTransportException {

	}

	/**
	 * Close an exists device connection
	 */
	@Override
	public void close(int vid) throws BiometricTransportException {

	}

	/**
	 * Release all resources of the device connection
	 */
	@Override
	public void free(int vid) throws BiometricTransportException {

	}

	/**
	 * Add transport related parameters.
	 */
	@Override
	public void addParameters(Map<String, Object> parameter) {
		// putAll merges rather than replaces, so keys absent from the argument keep their old
		// values; a null map throws NullPointerException.
		this.parameters.putAll(parameter);
		LogHelper.i("Set parameters: " + this.parameters.toString());
	}

	@Override
	public void addParameter(String key, Object parameter) {
		this.parameters.put(key, parameter);
		LogHelper.i("Transport device add a parameter: [key=" + key +", parameter=" + parameter + "]");
	}

	@Override
	public void removeParameter(String key) {
		this.parameters.remove(key);
		LogHelper.i("Transport device remove a parameter: [key=" + key + "]");
	}

	@Override
	public void clearParameters() {
		this.parameters.clear();
		LogHelper.i("Transport device has clear");
	}

	@Override
	public void destroy() {

	}

	@Override
	public TransportType getType() {
		// Subclasses for other links must override this, or they report USB.
		return TransportType.USB;
	}

	@Override
	public boolean isConnectExcepted() {
		// Returns true by default, meaning connection failures are reported by exception as the
		// interface describes.
		return true;
	}

	public boolean SetConfigUsb(int vid, int transfer_mode) {
		// Accepts any mode and reports success; a subclass with configurable USB transfer can
		// override it.
		return true;
	}
}
