/*
 * Wraps one UsbDeviceConnection and its bulk in and out endpoints, which USBTransportDevice sets
 * after each successful open. control forwards a control transfer unchanged, while read and write
 * perform bulk transfers and log the data. The connection and the matching endpoint must be set
 * before a transfer, since each transfer uses them directly.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

public class ZKUSBHOSTAPIService {
	private UsbDeviceConnection mConnection = null;
	private UsbDevice mDevice = null;
	private UsbManager mUSBManager = null;
	private UsbEndpoint mInEndpoint = null;
	private UsbEndpoint mOutEndpoint = null;
	private UsbInterface mUSBInterface = null;

	public void setInEndpoint(UsbEndpoint inEndpoint)
	{
		mInEndpoint = inEndpoint;
	}

	public void setOutEndpoint(UsbEndpoint outEndpoint)
	{
		mOutEndpoint = outEndpoint;
	}

	public void setUSBDevConn(UsbDeviceConnection usbDevConn)
	{
		mConnection = usbDevConn;
	}
	
	public int control(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
	{
		return mConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
	}

	/**
	 * Returns the bulkTransfer count, negative on failure. When it is positive, the received bytes
	 * are also logged as text decoded with the platform default charset.
	 */
	public int read(byte[] buffer, int length, int timeout)
	{
		int ret = mConnection.bulkTransfer(mInEndpoint, buffer, length, timeout);
		LogHelper.i("length=" + length+", read ret=" + ret);
		if (ret > 0) {
			LogHelper.i(new String(buffer, 0, ret));
			ToolUtils.outputHexString(buffer);
		}
		return ret;
	}

	/**
	 * A null buffer skips the hex dump but is still passed to bulkTransfer.
	 */
	public int write(byte[] buffer, int length, int timeout)
	{
		if (buffer != null) {
			ToolUtils.outputHexString(buffer);
		}
		int ret = mConnection.bulkTransfer(mOutEndpoint, buffer, length, timeout);
		LogHelper.i("write ret=" + ret);
		return ret;
	}
	
}
