/*
 * Declares static native sensor calls; the class initializer loads zksensorcore before idfprcap,
 * and openDevice returns a long of the same type as the dev handle each other call takes.
 */
package com.quanetia.android.biometric;

public class IDFPRCap {
	static{
		System.loadLibrary("zksensorcore");
		System.loadLibrary("idfprcap");
	}
	
	public native static int checkSensor(long dev,int nFpType);
	public native static int capture(long dev,byte[] img_data,int nTimeout);
	public native static long openDevice(Object context);
	public native static int closeDevice(long dev);
	public native static int getParameter(long dev, int code, byte[] value, int[] size);
	public native static int setParameter(long dev, int code, byte[] value, int size);
}
