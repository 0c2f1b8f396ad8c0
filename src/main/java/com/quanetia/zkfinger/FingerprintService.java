/*
 * Static bindings to the native IDFpr library, loaded once when the class initializes, for sensor
 * callbacks, version, image quality and template matching.
 */
package com.quanetia.zkfinger;

public class FingerprintService {
	static {
		System.loadLibrary("IDFpr");
	}
	public interface CBInterface {
		int CheckSensor(int usb);
	}
	public static native void ResetCallBack(CBInterface cb);
	public static native void SetCallBack(CBInterface cb);
	public static native int FP_GetVersion(byte[] version);
	public static native int FP_GetQualityScore(byte[] image, byte[] image_info);
	public static native int FP_ImageMatch(byte[] template1, byte[] template2, float[] score);
}
