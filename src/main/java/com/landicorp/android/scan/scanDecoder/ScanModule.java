/*
 * Drives a scan session that uses the front camera with no preview and reports each decoded
 * barcode's text through a ScanDecoder.ResultCallback. The required call order is init, then
 * startScan, then either a decode callback or stopScan, then exit. init opens the camera, queries
 * the native decoder for its library ID, version and beep mode, stores these in
 * ScanDecoderParameter, and starts the decoder. startScan writes PreferencesManager flags, opens
 * the camera driver and creates the CaptureActivityHandler. That handler calls back into
 * decodeSuccessful_Callback, which either restarts scanning or tears the handler down and hands
 * the text to the callback.
 */
package com.landicorp.android.scan.scanDecoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.decode.CaptureActivityHandler;
import com.landicorp.android.scan.decode.Result;
import com.landicorp.android.scan.decode.nativeMethod;
import com.landicorp.android.scan.util.Util;

import java.io.IOException;

public class ScanModule
{	
    private static final String TAG = "ScanDecoder_ScanModule";
    
	/**
	 * Non-null only between a successful startScan and either stopScan or a non-continuous decode
	 * success. getHandler returns null outside that window.
	 */
	private CaptureActivityHandler mCaptureActivityHandler;
	private nativeMethod mNativeMethod = null;
    /**
     * Set only after InitDecoder returns 0. startScan and stopScan refuse to run until it is set,
     * and exit clears it.
     */
    private boolean inited = false;
    private ScanDecoder.ResultCallback mResultCallback = null;
    /**
     * Static, so every instance shares it. It is reset to 0 by each startScan and set to -1 when
     * the native library is too old to report a code type.
     */
    private static int mCodeType;
   
	
    /**
     * Return codes are 0 for success, 1 when InitDecoder fails, 2 when already initialised, 3 when
     * the camera cannot be opened, and 4 when license activation fails. The callback is stored
     * before the camera opens, so a failed init leaves it in place and a later call may retry.
     */
    public int init(ScanDecoder.ResultCallback callback)
    {
    	Log.i(TAG, Util.getMethodLine() + "ScanModule Version=" + ScanDecoder.version);
    	Log.i(TAG, Util.getMethodLine() + "ScanModule init");
    	int ret;
        int result = 0;
        if (inited) {
        	Log.i(TAG, Util.getMethodLine() + "you has inited once");
        	result = 2;
        	return result;
        } else {
        	mResultCallback = callback;
        }
    	
    	Log.i(TAG, Util.getMethodLine() + "open front camera");
        try {
        	// An IOException is folded into ret = 1 so it takes the same failure branch as a
        	// nonzero return and yields result 3.
        	ret = CameraManager.openCamera(true); //front
		} catch (IOException e) {
			e.printStackTrace();
            ret = 1;
        }
        if (ret != 0) {
        	Log.i(TAG, Util.getMethodLine() + "open camera failed");
        	result = 3;
        } else {
               ScanDecoderParameter.setMaxDecodeCounts(55);
               String path = null;
        	   mNativeMethod = nativeMethod.getInstance();  
               
               int LibID;
               // Native methods that the loaded library lacks raise UnsatisfiedLinkError. The code
               // catches it and uses a default so that init can continue.
               try {
            	   LibID = mNativeMethod.GetDecodeLibID(0);
               }catch (UnsatisfiedLinkError e) {
            	   e.printStackTrace();
            	   Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetDecodeLibID");
            	   LibID = ScanDecoderParameter.LIB_ID_HONEYWELL;
               }
               ScanDecoderParameter.setLibID(LibID);
               // The code order must reach the decoder before InitDecoder runs.
               if (ScanDecoderParameter.getLibID() == ScanDecoderParameter.LIB_ID_HONEYWELL) {
            	   EnableCodeOrder();
               }
               
               int jniLibVer;
               try {
            	   jniLibVer = mNativeMethod.GetJniLibVersion(0);
               }catch (UnsatisfiedLinkError e) {
            	   e.printStackTrace();
            	   Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetJniLibVersion");
            	   jniLibVer = 0;
               }
               
               Log.i(TAG, Util.getMethodLine() + "jniLibVer=" + jniLibVer);
               ScanDecoderParameter.setJniLibVersion(jniLibVer);
               
               int beepMode = ScanDecoderParameter.USE_SPEAKER;
               // Versions below 1130225 query the beep mode with argument 1, newer ones with 0.
               // For example, a library without GetJniLibVersion yields version 0 and takes the
               // argument-1 path.
               if (jniLibVer < 1130225) {
                   beepMode = mNativeMethod.GetBeepMode(1); //For old jniLibVer
                   ScanDecoderParameter.setBeepMode(beepMode);
               } else {
                   beepMode = mNativeMethod.GetBeepMode(0);
                   ScanDecoderParameter.setBeepMode(beepMode);
               }
               
               ret = mNativeMethod.InitDecoder(ScanDecoderParameter.getLibID(), ScanDecoderParameter.getMaxDecodeCounts(), path);
               Log.i(TAG, Util.getMethodLine() + "NativeInitDecoder ret=" + ret);
               // On failure the camera is closed and inited stays false, so a later init can
               // retry.
               if (ret != 0) {
            	   CaptureActivity.closeCamera();
            	   if (ret == 4) {
            		   Log.i(TAG, Util.getMethodLine() + "activate license failed");
                	   result = 4;
            	   } else {
            		   Log.i(TAG, Util.getMethodLine() + "mNativeMethod.InitDecoder failed");
                	   result = 1;	   
            	   }
            	   
               } else {
            	   inited = true;
               }
        }
        return result;
    }
	
	//No preview 
    public int startScan(Context context)
    {
    	int result = 0;
    	boolean bfrontFaceCamera;
    	
    	Log.i(TAG, Util.getMethodLine() + "ScanModule startScan");
    	if (!inited) {
    		Log.i(TAG, Util.getMethodLine() + "ScanModule no init");
    		result = 1;
    	} else {
            // With this flag false, the flags below switch on no-preview mode and switch off test
            // mode, preview-only mode, result display and bitmap saving.
            bfrontFaceCamera = false;
    		PreferencesManager.setFrontFaceCamera(true);// true for front camera
    		PreferencesManager.setTestMode(bfrontFaceCamera);
    		PreferencesManager.setShouldPlayBeep(false);
    		PreferencesManager.setShouldVibrate(false);
    		PreferencesManager.setContinuousScan(false);
    		PreferencesManager.setFlashLight(false);
    		PreferencesManager.setUseGifPicture(false);
    		
    		PreferencesManager.setNoPreview(!bfrontFaceCamera);
    		PreferencesManager.setOnlyPreview(bfrontFaceCamera);
    		PreferencesManager.setShowResult(bfrontFaceCamera);
    		
    		PreferencesManager.setSaveBitmapJustOnce(bfrontFaceCamera);
    		PreferencesManager.setSaveBitmapContinuous(bfrontFaceCamera);
    		
    		PreferencesManager.setFrontCameraPreviewSize("640x480");
    		PreferencesManager.setBackCameraPreviewSize("1280x720");
    		PreferencesManager.setPreviewCutSize(PreferencesManager.VALUE_PREVIEW_CUT_SIZE_640x480);
    		
    		PreferencesManager.setFocusMode("fixed");
    		PreferencesManager.setExposureCompensationIndex("0");
    		
    		PreferencesManager.setScanModuleMode(true);
    		
    		// CameraManager.init must run before CameraManager.get().openDriver.
    		CameraManager.init(context);
            mCodeType = 0;
    		
    	    try {
    	        CameraManager.get().openDriver(null);	    
    	      } catch (IOException e) {
    	    	 e.printStackTrace();
    	    	 // Returns before any handler is created.
    	    	 result = 2;
    	    	 return result; 
    	      } catch (RuntimeException e) {
    	    	  e.printStackTrace();
    	    	  result = 2;
    	    	  return result;  
    	      }
    	    	    	    
            // A handler left from a previous startScan without stopScan is reused rather than
            // replaced.
            if (mCaptureActivityHandler == null) {
            	mCaptureActivityHandler = new CaptureActivityHandler(this);
            } 	
    	}
    	
    	return result;
    }
    
  //No preview 
    public int stopScan()
    {
    	Log.i(TAG, Util.getMethodLine() + "ScanModule stopScan");
    	int result = 0;
    	
    	if (!inited) {
    		Log.i(TAG, Util.getMethodLine() + "ScanModule no init");
    		result = 1;
    	} else {
    		if (mCaptureActivityHandler != null) {
    			mCaptureActivityHandler.quitSynchronously();
    			mCaptureActivityHandler = null;
    		}
    	}
    	return result;
    }
    
    
    /**
     * Tears down in order: the scan handler, the camera driver, CameraManager, then the native
     * decoder under the library ID saved by init. inited is cleared even when init never
     * succeeded.
     */
    public void exit()
    {
    	Log.i(TAG, Util.getMethodLine() + "ScanModule exit");
    	
    	if (!inited) {
    		Log.i(TAG, Util.getMethodLine() + "ScanModule no init");
    	} else {
    		stopScan();
    		CameraManager.closeDriver();
    		CameraManager.exit();
    		mNativeMethod.ExitDecoder(ScanDecoderParameter.getLibID());
    	}
    	inited = false;
    }
    
    /**
     * Fetches the nativeMethod instance again before sending the mask.
     */
    private void EnableCodeOrder() {	     
	     mNativeMethod = nativeMethod.getInstance();  
	     mNativeMethod.EnableCodeOrder(ScanDecoderParameter.getCodeOrder());
    }
    
    
	public Handler getHandler() {
		return mCaptureActivityHandler;
	}
	/**
	 * Does nothing when no scan is running.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (mCaptureActivityHandler != null) {	  
			mCaptureActivityHandler.sendEmptyMessageDelayed(101, delayMS); // restart preview
		}
	}
    
	/**
	 * The count and timing arguments are not used here. Libraries older than version 1140511
	 * record code type -1. In continuous mode the handler restarts with no delay and the callback
	 * is never called. Otherwise the handler is stopped before the callback runs, so a new scan
	 * needs another startScan.
	 */
	public void decodeSuccessful_Callback(Result rawResult, int preview_counts,int success_counts, int fail_counts,int jni_cost_time, int capture_cost_time) {
		  Log.i(TAG, Util.getMethodLine() + "decodeSuccessful_Callback");
		  if (ScanDecoderParameter.getJniLibVersion() < 1140511) { //For old jniLibVer
			  mCodeType = -1;
		  } else {
			  mCodeType = rawResult.getCodeType();
		  }
		  
		  
			//If you would like to restart scanning for the next code,set continuous mode 
			if (PreferencesManager.getContinuousScan()) {
				restartPreviewAfterDelay(0L);
			} else {
				if (mCaptureActivityHandler != null) {
					mCaptureActivityHandler.quitSynchronously();
					mCaptureActivityHandler = null;
				}
				
				if (mResultCallback != null) {
					mResultCallback.onResult(rawResult.getmBarcodeText());
				}
				
			}
			
	}
	
	/**
	 * Only logs; its arguments are not used.
	 */
	public void displayDecodeResult(Boolean decodeSuccess, Bitmap bitmap, int preview_counts, int success_counts,int fail_counts, int jni_cost_time, int capture_cost_time) {
		Log.i(TAG, Util.getMethodLine() + "displayDecodeResult");
	}
	
	public void displayPreveiwCounts(int preview_counts){
		Log.i(TAG, Util.getMethodLine() + "displayPreveiwCounts");
	}
	
	//  Code type of the last decoded result
	public static int getCodeType() {  
		return mCodeType;
	}
	
}
