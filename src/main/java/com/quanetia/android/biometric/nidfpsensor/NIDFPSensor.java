/*
 * Drives a fingerprint capture sensor through a transport device and a native handle from
 * IDFPRCap. open starts the transport, opens the handle from its USB host service and caches the
 * image size. It also registers a sensor-check callback with the fingerprint service that matches
 * the firmware flag. Capture, parameters and matching all use that handle, and a handle of 0 means
 * closed. open, close, destroy, capture, quality scoring and matching hold deviceLock, while
 * parameter access does not. Callbacks survive close and are removed only by destroy.
 */
package com.quanetia.android.biometric.nidfpsensor;

import android.content.Context;

import com.quanetia.android.biometric.IDFPRCap;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;
import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.IDFprService;

import java.util.Map;

public class NIDFPSensor extends BiometricDevice implements NIDFPInterface {
	static final String NIDFPSensorVersion = "2.0.2\t20171207";
	/**
     * NIDFP parameter code
     * @see
     * #open(int vid)
     */
	public static final int PARAM_CODE_IMG_WIDTH = 1;//Fingerprint image width
	public static final int PARAM_CODE_IMG_HEIGHT = 2;//Fingerprint image height
	public static final int PARAM_CODE_CAPTURE_MODE = 5;//Fingerprint capture mode
	public static final int PARAM_CODE_DETECT_FLAG = 10001;//Special properties of fingerprint module
	public static final int PARAM_CODE_DETECT_STATUS = 10002;//Status of finger detected
	  
	protected Object deviceLock = new Object();
	private int fpImgWidth = 0;
	private int fpImgHeight = 0;
	private int veinImgWidth = 0;
	private int veinImgHeight = 0;
	/**
	 * 0 means no open handle; open sets it and close resets it.
	 */
	private long mHandle = 0;
	/**
	 * Reset to 0 by each open and returned by getExceptStatus.
	 */
	private int mExceptStatus = 0;
	private ZKUSBHOSTAPIService mZKUSBHostAPIService = null;
	/**
	 * Chooses IDFprService or FingerprintService for callbacks, quality scoring and matching.
	 */
	private boolean isEncryptFirmware = false;
	// Sensor check callbacks, registered with the fingerprint service matching the firmware type
	private ZKFPCallBack zkfpCallBack = null;      // plain firmware
	private ZKFPCallBack2 zkfpCallBack2 = null;    // encrypted firmware
	
	
	public NIDFPSensor(Context context,TransportType tranType, Map<String, Object> deviceParams)
	{		
		super(context,tranType, deviceParams);		
	}	
	
	public void setEncryptFirmware(boolean isEncrypt)
	{
		// The flag only changes while no handle is open, so the service chosen at open stays in
		// use until close.
		if (0 == mHandle)
		{
			isEncryptFirmware = isEncrypt;
		}
	}
	
	public void open(int vid) throws NIDFPException{
		synchronized (deviceLock) { 
			try {			
				mExceptStatus = 0;
				// The transport must be initialised and opened first, because the connection
				// service cast to ZKUSBHOSTAPIService comes from it.
				transportDevice.init();
				transportDevice.open(vid);
								
				mZKUSBHostAPIService = (ZKUSBHOSTAPIService) transportDevice.getConnectionService(); 
				mHandle = IDFPRCap.openDevice(mZKUSBHostAPIService);                    		
				// A 0 handle means the native open failed; the transport is closed before throwing
				// so the vid is not left open.
				if(0 == mHandle)
				{
					transportDevice.close(vid);
					throw NIDFPException.openNIDFPSensorFailed(0);
				}
				
				// The vid argument is ignored by getParameter. These cached sizes set the minimum
				// first-image length in ImageMatch.
				fpImgWidth = getParameter(0, PARAM_CODE_IMG_WIDTH);
				fpImgHeight = getParameter(0, PARAM_CODE_IMG_HEIGHT);
				
				// The vein sizes are never assigned in this class, so they print as 0.
				System.out.println("fingerprint width="+fpImgWidth+",height="+fpImgHeight+"\r\nvein width="+veinImgWidth+",height="+veinImgHeight);
				
				// Register callback, initialization register callback pointer
				if (isEncryptFirmware)
				{
					// A callback is created only once; later opens reuse it with their new handle.
					if (null == zkfpCallBack2)
					{
						zkfpCallBack2 = new ZKFPCallBack2(mHandle);
						IDFprService.SetCallBack(zkfpCallBack2);
					}
					// The handle is set again on every open, because an existing callback still
					// holds the handle from the previous open.
					zkfpCallBack2.mHandle = mHandle;
				}
				else
				{
					if (null == zkfpCallBack)
					{
						zkfpCallBack = new ZKFPCallBack(mHandle);
						FingerprintService.SetCallBack(zkfpCallBack);
					}
					zkfpCallBack.mHandle = mHandle;
				}
			} catch (BiometricTransportException e) {
				// A transport failure is logged with its message and error code, then rethrown as
				// an open failure.
				LogHelper.e("Open fingerprint"+" sensor "+vid+" failed!Reason: "+e.getMessage()+"Internal error code: "+e.getErrorCode());
				throw NIDFPException.openNIDFPSensorFailed(e.getInternalErrorCode());
			}			
		}				
	}
		
	/**
	 * Little-endian packing: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
	 */
	public static byte[] intToByteArray(int number) {

		byte[] abyte = new byte[4];

		abyte[0] = (byte) (number & 0xff);
		abyte[1] = (byte) ((number & 0xff00) >> 8);
		abyte[2] = (byte) ((number & 0xff0000) >> 16);
		abyte[3] = (byte) ((number &0xff000000) >> 24);
		return abyte;

	}

	/**
	 * The masks remove the sign extension of Java bytes: 0x80 shifted by 8 gives 0xFFFF8000, and
	 * the mask leaves 0x8000. The array needs at least 4 bytes.
	 */
	public static int byteArrayToInt(byte[] bytes) {
		int iOutcome = 0;
		iOutcome = bytes[0] & 0xFF;
		iOutcome |= (bytes[1] << 8) & 0xFF00;
		iOutcome |= (bytes[2] << 16) & 0xFF0000;
		iOutcome |= (bytes[3] << 24) & 0xFF000000;
		return iOutcome;
	}	
	
	public void setParameter(int vid, int paramCode, int paramValue)
	{
		// The call is silently skipped while closed, and the value is always sent as 4 bytes.
		if(0 != mHandle)
		{
			byte[] pValue = intToByteArray(paramValue);
			IDFPRCap.setParameter(mHandle, paramCode, pValue, 4);
		}
	}
	
	public int getParameter(int vid, int paramCode)
	{
		int result = 0;
		// Returns 0 while closed, which a caller cannot tell apart from a real 0.
		if(0 != mHandle)
		{		
			byte[] pValue = new byte[4];
			int[] pSize =new int[1]; 
			pSize[0]=4;
			IDFPRCap.getParameter(mHandle, paramCode, pValue, pSize);
			result = byteArrayToInt(pValue);
		}
		
		return result;		
	}
	
	public void close(int vid) throws NIDFPException {
		synchronized (deviceLock) { 
			try {
				
				// The transport is closed and freed even when no handle is open, so close also
				// works after a failed open.
				if(0 != mHandle)
				{
					IDFPRCap.closeDevice(mHandle);
					mHandle = 0;
				}
				transportDevice.close(vid);
				transportDevice.free(vid);				
			} catch (BiometricTransportException e) {
				LogHelper.e("Close fingerprint"+" sensor "+vid+" failed!Reason: "+e.getMessage()+"Internal error code: "+e.getErrorCode());
				throw NIDFPException.closeNIDFPSensorFailed(e.getInternalErrorCode());
			}			
		}				
	}
	
	public void destroy(){
		synchronized (deviceLock) {
			// Unregister callback function
			if (isEncryptFirmware)
			{
				if (null != zkfpCallBack2)
				{
					IDFprService.ResetCallBack(zkfpCallBack2);
					zkfpCallBack2 = null;
				}
			}
			else
			{
				if (null != zkfpCallBack)
				{
					FingerprintService.ResetCallBack(zkfpCallBack);
					zkfpCallBack = null;
				}
			}			
						
			// Does not close the native handle; close does that.
			transportDevice.destroy();
			
		}				 
	}
		
	public int getExceptStatus()
	{
		return mExceptStatus;
	}
	

	public void GetFPRawData(int vid, byte[] fpImage) throws NIDFPException {
		synchronized (deviceLock) {
			
			// A closed sensor is reported as an open failure with internal code 0.
			if (0 == mHandle)
				throw NIDFPException.openNIDFPSensorFailed(0);

			// Fills fpImage up to its length. A return of 0 or less is thrown as a capture failure
			// carrying that value.
			int ret = IDFPRCap.capture(mHandle, fpImage, fpImage.length);
			if (ret <= 0)
				throw NIDFPException.CaptureFail(ret);
		}
	}
	
	public int getQualityScore(byte[] fpImage, byte[] quality)
	{
		synchronized (deviceLock){
			int ret = -1;
			// No handle check is made; the score comes from the service the firmware flag selects.
			if(isEncryptFirmware)
				ret = IDFprService.FP_GetQualityScore(fpImage, quality);
			else
				ret = FingerprintService.FP_GetQualityScore(fpImage, quality);
			return ret;
		}
	}
	
	public float ImageMatch(int vid, byte[] fpImage1, byte[] fpImage2) {
		synchronized (deviceLock) {
		// Returns 0 when closed, when either image is null or when a length check fails. For a
		// 256×360 image the first buffer needs 92160 bytes, while the second needs only 512. The
		// native return code is only logged.
		float score = 0;
		int ret = 0;
		if(0 != mHandle)
		{
			if (fpImage1 != null && fpImage2 != null)
			{
				if ((fpImage1.length >= fpImgWidth*fpImgHeight) && (fpImage2.length >= 512)) 
				{
					float[] score2 = new float[1];	
					score2[0] = 0;
					if (isEncryptFirmware)
						ret = IDFprService.FP_ImageMatch(fpImage1, fpImage2, score2);
					else
						ret = FingerprintService.FP_ImageMatch(fpImage1, fpImage2, score2);
					score = score2[0];
					LogHelper.i("FP_ImageMatch ret="+ret+",score="+score);
				}
			}
		}
		
		return score;
		}
	}
	
	 public int getFpImgWidth() 
	{
		return fpImgWidth;
	}

	public int getFpImgHeight() 
	{
		return fpImgHeight;
	}

	public static String version() {
		return NIDFPSensorVersion; 
	}  
	
	/**
	 * Answers IDFprService's sensor checks by forwarding them to IDFPRCap with its own copy of the
	 * handle.
	 */
	class ZKFPCallBack2 implements IDFprService.CBInterface{
		/**
		 * Keeps its own copy of the handle, so it still holds the old value after close resets the
		 * outer one; the next open sets it to the new handle.
		 */
		long mHandle = 0;
		ZKFPCallBack2(long handle)
		{
			mHandle = handle;
		}
		
		@Override
		public int CheckSensor(int vid) {
			return IDFPRCap.checkSensor(mHandle, vid);
		}	
	}
	
	/**
	 * Plays the same role for FingerprintService and also logs each vid and result.
	 */
	class ZKFPCallBack implements FingerprintService.CBInterface{
		long mHandle = 0;
		

		ZKFPCallBack(long handle)
		{
			mHandle = handle;
		}
		
		@Override
		public int CheckSensor(int vid) {
			int result = IDFPRCap.checkSensor(mHandle, vid);
			LogHelper.i("CheckSensor code:"+vid+",ret:"+result);
			return result;
		}
		
	}

}
