/*
 * Binds static native sensor-callback, version, image-quality and template-matching calls to the
 * IDFpr2 library.
 */
package com.quanetia.zkfinger;

public class IDFprService {
	static {
		// Loaded ahead of IDFpr2; if either load fails, class initialization throws
		// UnsatisfiedLinkError.
		System.loadLibrary("zksensorcore");
		System.loadLibrary("IDFpr2");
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
