/*
 * Plain holder of a device's name and address, kept in public mutable fields.
 */
package com.pridavan.android_verify_app.printer.v2;

public class Device {
	public String deviceName;//名称
	public String deviceAddress;//地址
}
