/*
 * Bridges Java to native barcode decoders through JNI: each public method passes its arguments
 * unchanged to a private native counterpart and returns what it gives back. A static block loads
 * five shared libraries from fixed absolute paths when the class is first initialised. getInstance
 * creates a single instance on first use and returns it afterwards. Decode hands back a Result
 * object built on the native side, while the other calls return plain int codes.
 */
package com.landicorp.android.scan.decode;

import android.util.Log;

import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

//本地解码方法
public class nativeMethod {
	private static final String TAG           = "ScanDecoder_"+nativeMethod.class.getSimpleName();
	private static nativeMethod  mNativeMethod    = null;

	// 加载各解码库，加载失败只记录日志
	static
	{
			// Each load has its own try so one missing library does not stop the rest. A failure
			// is only logged and the class still initialises. Any native method whose library did
			// not load then throws UnsatisfiedLinkError when called.
			try{
			    System.load("/usr/lib/libImageEngine.so");
			}
			catch(UnsatisfiedLinkError ule)
			{
				LogUtils.e(TAG, "load libImageEngine.so failed");
			}
			try{
			    System.load("/usr/lib/libimgAndDec.so");
			}
			catch(UnsatisfiedLinkError ule)
			{
				LogUtils.e(TAG, "load B failed");
			}	
				
			
			try{
			    System.load("/usr/lib/libPenguinDecode.so");
			}
			catch(UnsatisfiedLinkError ule)
			{
				LogUtils.e(TAG, "load P failed");
			}	
			
			try{
		      System.load("/usr/lib/libTTYXDe-jni.so");
			}
			catch(UnsatisfiedLinkError ule)
			{
				LogUtils.e(TAG, "load T failed");
			}	
		
			try{
			    System.load("/usr/lib/libjni_decode.so");
			}
			catch(UnsatisfiedLinkError ule)
			{
				Log.e(TAG, "load jni_decode failed");
			}
	}

	/**
	 * 获取nativeMethod
	 * @return
	 */
	public static nativeMethod getInstance()
	{
		
		// The first call builds the instance and every later call returns that same object.
		if(mNativeMethod==null)
		{
			LogUtils.e(TAG, "mNativeMethod==null");
			mNativeMethod =new nativeMethod();			
		}
		else
			LogUtils.e(TAG, "mNativeMethod exist");
			
			return mNativeMethod;
		
	}
	
	/**
	 * 解析图片
	 * @param bmpRgbData 图片画面 rgb格式
	 * @param dataWidth  画面宽度
	 * @param dataHeigh  画面高度
	 * @param bmpFlag 结果模式
	 * @return 	result 结果类
	 */
	public Result Decode(int nDecoderID,byte[] bmpRgbData,int dataWidth,int dataHeigh,int bmpFlag)
	{
		LogUtils.i(TAG, Util.getMethodLine()+"libID="+nDecoderID);
		// The Result is constructed in native code; this wrapper only adds a log line before
		// delegating.
		return nativeDecode(nDecoderID,bmpRgbData,dataWidth,dataHeigh,bmpFlag);
	}
	
	/**
	 *    初始化解码器
	 * @param libID 
	 * @return
	 */
	public int InitDecoder(int libID ,int maxDecodeCounts,String path)
	{
		return nativeInitDecoder(libID,maxDecodeCounts,path);
	}
	/**
	 * 释放解码器
	 * @param deviceId
	 * @return
	 */
	public int ExitDecoder(int deviceId)
	{
		return nativeExitDecoder(deviceId);
	}
	/**
	 * 设置可解码码制
	 * @param CodeOrder 解码
	 * @return
	 */
	public int EnableCodeOrder(long CodeOrder)
	{
		// The code order is a long passed straight through; how its bits select symbologies is
		// decided on the native side.
		return nativeEnableCodeOrder(CodeOrder);
	}
	/**
	 *  获取蜂鸣模式
	 * @param deviceId
	 * @return
	 */
	public int GetBeepMode(int deviceId)
	{
			return nativeGetBeepMode(deviceId);
	}
	
	/**
	 * 获取jni 的版本号
	 * @param deviceId
	 * @return
	 */
	public int GetJniLibVersion(int deviceId)
	{
		return nativeGetJniLibVersion(deviceId);
	}
	
	/**
	 * 获取底层的解码驱动ID
	 * @param deviceId
	 * @return
	 */
	public int GetDecodeLibID(int deviceId)
	{
		return nativeGetDecodeLibID(deviceId);
	}
	
	/**
	 * These bodies live in the libraries loaded above and are reached only through the public
	 * wrappers.
	 */
	private native Result nativeDecode(int nDecoderID,byte[] bmpRgbData,int dataWidth,int dataHeigh,int bmpFlag);
	private native int nativeInitDecoder(int nDecoderID,int maxDecodeCounts,String path);
	private native int nativeExitDecoder(int nDecoderID);
	private native int nativeEnableCodeOrder(long CodeOrder);
	private native int nativeGetBeepMode(int deviceId);
	private native int nativeGetJniLibVersion(int deviceId);
	private native int nativeGetDecodeLibID(int deviceId);

}
