/*
 * Wraps one opened USB device connection with its bulk IN and OUT endpoints: read and write run
 * bulk transfers on the matching endpoint, and the seven-argument control runs a USB control
 * transfer. Static members hold state shared by every instance: a cached UsbManager, the last
 * fetched device map and the index of the device opened most recently. The connection and
 * endpoints must be set before any transfer; read and write return -1 while their endpoint is
 * unset.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

public class USBSCSIHandler {

	private static UsbManager usbManager = null;
	private static Map<String, UsbDevice> usbDeviceList = null;

	/**
	 * Index of the device most recently opened, used by callers that omit an index; -1 means none
	 * since the last reset.
	 */
	private static int currentDeviceIndex = -1;
	private static final int DEFAULT_DEVICE_INDEX = -1;

	private Context context = null;

	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;
	private String strSerialNumber = "";

	public USBSCSIHandler(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Clears all static state, so the next getUsbManager call fetches the service again and the
	 * current index returns to -1.
	 */
	public static void reset() {
		currentDeviceIndex = DEFAULT_DEVICE_INDEX;
		usbDeviceList = null;
		usbManager = null;
	}

	public static int getCurrentDeviceIndex() {
		return currentDeviceIndex;
	}

	public static void setCurrentDeviceIndex(int currentDeviceIndex) {
		USBSCSIHandler.currentDeviceIndex = currentDeviceIndex;
	}

	/**
	 * Cached on first call until reset(), so the context passed on later calls is not used.
	 */
	public static UsbManager getUsbManager(Context context) {
		if (null == usbManager) {
			usbManager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
		}

		return usbManager;
	}

	/**
	 * Fetches a fresh device map on every call and caches it; if no manager can be obtained, the
	 * error is logged and the previously cached map, possibly null, is returned.
	 */
	public static Map<String, UsbDevice> getUSBDeviceList(Context ctx) {
		if (null != getUsbManager(ctx)) {
			usbDeviceList = usbManager.getDeviceList();
		} else {
			LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
		}

		return usbDeviceList;
	}

	public UsbDeviceConnection getUsbDeviceConnection() {
		return usbDeviceConnection;
	}

	public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
		this.usbDeviceConnection = usbDeviceConnection;
	}

	public UsbEndpoint getInEndpoint() {
		return inEndpoint;
	}

	public void setInEndpoint(UsbEndpoint inEndpoint) {
		this.inEndpoint = inEndpoint;
	}

	public UsbEndpoint getOutEndpoint() {
		return outEndpoint;
	}

	public void setOutEndpoint(UsbEndpoint outEndpoint) {
		this.outEndpoint = outEndpoint;
	}

	/**
	 * Null is ignored, so the serial number is never null and stays the empty string until a
	 * non-null value is set.
	 */
	public void setStrSerialNumber(String strSerial) {
		if (strSerial != null) {
			strSerialNumber = strSerial;
		}
	}

	public String getStrSerialNumber() {
		return strSerialNumber;
	}

	/**
	 * Request-type values already shifted into bits 5 and 6 of bmRequestType, as the USB standard
	 * lays it out; OR one with a USB_RECIP value to build requestType.
	 */
	protected static final int USB_TYPE_STANDARD = (0x00 << 5);
	protected static final int USB_TYPE_CLASS = (0x01 << 5);
	protected static final int USB_TYPE_VENDOR = (0x02 << 5);
	protected static final int USB_TYPE_RESERVED = (0x03 << 5);

	/**
	 * Recipient values for the low bits of bmRequestType; for example USB_TYPE_VENDOR |
	 * USB_RECIP_DEVICE gives 0x40.
	 */
	protected static final int USB_RECIP_DEVICE = 0x00;
	protected static final int USB_RECIP_INTERFACE = 0x01;
	protected static final int USB_RECIP_ENDPOINT = 0x02;
	protected static final int USB_RECIP_OTHER = 0x03;

	public int control(int requestType, int request, int value, int index,
			byte[] buffer, int length, int timeout) {
		return usbDeviceConnection.controlTransfer(requestType, request,
				value, index, buffer, length, timeout);
	}

	public int control(byte[] buffer, int length, int timeout) {
		return -1;
	}

	public int read(byte[] buffer, int length, int timeout) {
		if (null != inEndpoint) {
			return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length,
					timeout);
		} else {
			return -1;
		}
	}

	public int write(byte[] buffer, int length, int timeout) {
		if (null != outEndpoint) {
			return usbDeviceConnection.bulkTransfer(outEndpoint, buffer,
					length, timeout);
		} else {
			return -1;
		}
	}

	public void close() {
		usbDeviceConnection.close();
	}

}
