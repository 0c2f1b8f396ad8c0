/*
 * Holds one barcode decode outcome: an integer symbology code, the decoded text, a length and an
 * optional frame bitmap. The text is either passed in directly or built from raw bytes whose
 * character set is guessed first. The bitmap is attached afterwards through setBitmap.
 */
package com.landicorp.android.scan.decode;

import android.graphics.Bitmap;
import android.util.Log;

import com.landicorp.android.scan.util.StringUtils;
import com.landicorp.android.scan.util.Util;

import java.io.UnsupportedEncodingException;

/*结果类*/
public class Result {
	private static final String TAG = "ScanDecoder_" + Result.class.getSimpleName();
	
    public static final String KEY_BITMAP = "KEY_BITMAP";
    
    /*
     * 解码成功次数
     */
    public static final String KEY_SUCCESS_COUNTS = "KEY_SUCCESS_COUNTS";
    
    /*
     * 预览帧数
     */
    public static final String KEY_PREVIEW_COUNTS = "KEY_PREVIEW_COUNTS";

    /*
     * 解码失败次数
     */
    public static final String KEY_FAIL_COUNTS = "KEY_FAIL_COUNTS";    
    /*
     * native层decode的耗时
     */
    public static final String KEY_JNI_COST_TIME = "KEY_JNI_COST_TIME";
    
    //返回值 模式 字符串模式
	public static final int RESULT_STRING_MODE = 0;
	//返回值 模式 字节模式 
	public static final int RESULT_BYTES_MODE  = 1;

	
	private int  mCodeType;
	private String mBarcodeText;
	/**
	 * Length given by the creator. In the byte constructor it is also how many bytes are copied.
	 * The string constructor never checks it against the text.
	 */
	private int mDecodeLenght;
	private byte[] mBarcodeBytes;
	/**
	 * Stays null until setBitmap is called; neither constructor sets it.
	 */
	private Bitmap mBitmap;

    public Result(String str,int aCodeType,int aLen)
    {
    	Log.i(TAG,"Result:codeType="+aCodeType+",length="+aLen+",barcodeText="+str);
    	mBarcodeText = str;
    	mCodeType = aCodeType;
    	mDecodeLenght = aLen;
    	mBarcodeBytes = null;
    }
    
    public Result(byte[] byteBuff,int aCodeType,int aLen)
    {
    	Log.i(TAG,"Result:codeType="+aCodeType+",length="+aLen+",barcodeBytes="+Util.byte2string(byteBuff,true));
    	mCodeType = aCodeType;
    	mDecodeLenght = aLen;  
    	// Copies only the first aLen bytes, so aLen must lie between 0 and byteBuff.length. A
    	// negative value throws NegativeArraySizeException and a larger one throws
    	// ArrayIndexOutOfBoundsException. With aLen 3 and a 10-byte buffer, the last 7 bytes are
    	// dropped.
    	mBarcodeBytes = new byte[aLen];
    	for(int i = 0; i < aLen;i++)
    	{
    		mBarcodeBytes[i] = byteBuff[i];
    	}

   
    	// The charset name is guessed from the copied bytes only, not from the whole incoming
    	// buffer.
    	String strEncodeType = StringUtils.guessEncoding(mBarcodeBytes, null);
    	Log.i(TAG,"strEncodeType="+strEncodeType);
    	try {
			mBarcodeText = new String(mBarcodeBytes,strEncodeType);
		} catch (UnsupportedEncodingException e) {
			// If the guessed name is not a charset this runtime supports, the text becomes null,
			// so getmBarcodeText callers must handle null.
			Log.i(TAG,"UnsupportedEncodingException catch");
			e.printStackTrace();
			mBarcodeText = null;
		}
    	
    	Log.i(TAG,"mBarcodeText="+mBarcodeText);
    }
    
    
    public int getCodeType()
    {
    	return mCodeType;
    }
    
    
    public String getmBarcodeText() {
		return mBarcodeText;
	}

	public int getmDecodeLenght() {
		return mDecodeLenght;
	}
	
	public Bitmap getmBitmap()
	{
		return mBitmap;
	}

	public void setBitmap(Bitmap bit)
	{
	    mBitmap =bit;
	} 
}
