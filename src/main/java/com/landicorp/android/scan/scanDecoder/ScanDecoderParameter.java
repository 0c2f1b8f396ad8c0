/*
 * Holds the decoder settings for the scan module as mutable static fields that every caller
 * shares. There is no instance state. ScanModule.init fills in the library ID, the maximum decode
 * count, the JNI library version and the beep mode from the native side, and later reads them back
 * when it calls InitDecoder and ExitDecoder. The H_CODE bit flags are OR-ed together into
 * mCodeOrder. Only the LIB_ID_HONEYWELL path passes that mask to the native decoder. The setters
 * log the new value and do no range checks.
 */
package com.landicorp.android.scan.scanDecoder;

import android.util.Log;

import com.landicorp.android.scan.util.Util;

public class ScanDecoderParameter
{
	private static final String TAG = "ScanDecoderParameter";
	
	/**
	 * Values that mLibID can hold. init sets it from the native GetDecodeLibID and falls back to
	 * LIB_ID_HONEYWELL when that native method is absent.
	 */
	public static final int LIB_ID_HONEYWELL = 0;
	public static final int LIB_ID_PENGUIN   = 1;
	public static final int LIB_ID_BCTEST    = 2;
	public static final int LIB_ID_TUTENG    = 3;
	
	public static int mLibID = LIB_ID_HONEYWELL;

	/**
	 * Each H_CODE constant is one distinct bit, covering bits 1 to 29 with bit 0 unused, so any
	 * set of them can be combined with bitwise OR without overlap.
	 */
	public static final long H_CODE_CODE_128                           = 0x00000040; 
	public static final long H_CODE_HANXIN                             = 0x00001000;
	public static final long H_CODE_COMPOSITE_CODE                     = 0x00000200;
	public static final long H_CODE_REDUCED_SPACE_SYMBOLOGY            = 0x01000000;
	public static final long H_CODE_UPC_EAN_JAN                        = 0x20000000;
	public static final long H_CODE_MATRIX_2_OF_5                      = 0x00008000;
	public static final long H_CODE_MSI_PLESSEY                        = 0x00040000;
	public static final long H_CODE_POSTAL                             = 0x00400000;
	public static final long H_CODE_KOREA_POST                         = 0x00004000;
	public static final long H_CODE_PHARMACODE                         = 0x00200000;
	public static final long H_CODE_CODE_93                            = 0x00000100;
	public static final long H_CODE_CODE_39                            = 0x00000080;
	public static final long H_CODE_TRIOPTIC_CODE_39                   = 0x10000000;
	public static final long H_CODE_CODABAR                            = 0x00000004;
	public static final long H_CODE_INTERLEAVED_2_OF_5                 = 0x00002000;
	
	/* 2D codes */
	public static final long H_CODE_QR_CODE                            = 0x00800000;
	public static final long H_CODE_PDF417                             = 0x00100000;
	public static final long H_CODE_MICRO_PDF417                       = 0x00020000;
	public static final long H_CODE_MAXICODE                           = 0x00010000;
	public static final long H_CODE_AZTEC                              = 0x00000002;
	public static final long H_CODE_DATA_MATRIX                        = 0x00000400;
    
	/* Other codes */
	public static final long H_CODE_CODE_11                            = 0x00000020;   
	public static final long H_CODE_STRAIGHT_2_OF_5_2SS                = 0x02000000;
	public static final long H_CODE_STRAIGHT_2_OF_5_3SS                = 0x04000000;
	public static final long H_CODE_TELEPEN                            = 0x08000000;
	public static final long H_CODE_NEC_2_OF_5                         = 0x00080000;
	public static final long H_CODE_HONG_KONG_2_OF_5                   = 0x00000800;
	public static final long H_CODE_CODABLOCK_F                        = 0x00000010;
	public static final long H_CODE_CODABLOCK_A                        = 0x00000008;
	
	//Default codeOrder for Honeywell
	public static long mCodeOrder = H_CODE_UPC_EAN_JAN | H_CODE_QR_CODE | H_CODE_PDF417 | H_CODE_CODE_93 | H_CODE_CODE_39 | H_CODE_CODE_128 | H_CODE_CODABAR;
	/**
	 * Passed to InitDecoder as its second argument. init sets it to 55 again before every decoder
	 * start, so a value changed earlier through the setter does not survive init.
	 */
	public static int mMaxDecodeCounts = 55;
	
	public final static int USE_SPEAKER   = 1;
	public final static int USE_PWM_BEEP  = 2;
	public final static int USE_GPIO_BEEP = 3;
	/**
	 * Starts at 0, which matches none of the USE_ constants, until init stores whatever the native
	 * GetBeepMode returns.
	 */
	public static int mBeepMode = 0;
	
	//JniLib version
	public static int mJniLibVer = 0;
	

	public static int getLibID() {
		return mLibID;
	}

	/**
	 * Stores any int without validation. An ID outside the LIB_ID constants is passed to the
	 * native InitDecoder and ExitDecoder unchanged.
	 */
	public static void setLibID(int libID) {
		mLibID = libID; 
		Log.i(TAG,Util.getMethodLine()+"LibID="+mLibID);
	}

	public static int getMaxDecodeCounts() {
		return mMaxDecodeCounts;
	}

	public static void setMaxDecodeCounts(int maxDecodeCounts) {
		Log.i(TAG,Util.getMethodLine()+"MaxDecodeCounts="+maxDecodeCounts);
		mMaxDecodeCounts = maxDecodeCounts;
	}

	public static long getCodeOrder() {
		return mCodeOrder;
	}

	public static void setCodeOrder(long codeOrder) {
		Log.i(TAG,Util.getMethodLine()+"codeOrder="+codeOrder);
		mCodeOrder = codeOrder;
	}
	
	/**
	 * Returns the int field widened to long, so comparisons against the int USE_ constants still
	 * match.
	 */
	public static long getBeepMode() {
		return mBeepMode;
	}

	public static void setBeepMode(int beepMode) {
		Log.i(TAG,Util.getMethodLine()+"beepMode="+beepMode);
		mBeepMode = beepMode;
	}
	
	public static int getJniLibVersion() {
		return mJniLibVer;
	}

	/**
	 * ScanModule compares this value against thresholds to choose the GetBeepMode argument and to
	 * decide whether a result's code type can be read.
	 */
	public static void setJniLibVersion(int jniLibVer) {
		mJniLibVer = jniLibVer;
		Log.i(TAG,Util.getMethodLine()+"mJniLibVer="+mJniLibVer);
	}
}
