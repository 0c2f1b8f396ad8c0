/*
 * Wraps a native barcode decoder and a camera-owning capture activity behind a create, start and
 * destroy lifecycle. Create registers the result callback and opens the chosen camera. It then
 * asks the native library for its library ID, JNI version and beep mode, stores them in
 * ScanDecoderParameter, and initializes the decoder; only a full success sets createSuccess.
 * startScanDecode needs that flag and launches CaptureActivity for a result. Destroy releases
 * camera and decoder when created, then clears the flag so Create can run again.
 */
package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.landicorp.android.scan.decode.nativeMethod;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.Util;
import com.landicorp.android.scanview.ScanLayout;

import java.util.ArrayList;
import java.util.Map;

public class ScanDecoder {
	public final static String PAR_SCAN_TIMEOUT = "PAR_SCAN_TIMEOUT";
	public final static int CAMERA_ID_BACK = 0;
	public final static int CAMERA_ID_FRONT = 1;
	private final static String TAG = "ScanDecoder";
	public static String version = "v1.1.4.0523";
	
	private nativeMethod mNativeMethod = null;
	private Context mContext = null;
	/**
	 * This flag is set only when InitDecoder returns 0. It is checked by Create, startScanDecode
	 * and Destroy, and Destroy resets it in every case.
	 */
	private boolean createSuccess = false;
	
	public ScanDecoder(Context context){
		mContext = context;
		createSuccess = false;
	}
	
	/**
	 * Return codes: 0 success, 1 decoder init failed, 2 already created, 3 camera open failed, and
	 * 4 passed through from InitDecoder when license activation fails. Any cameraID other than
	 * CAMERA_ID_BACK opens the front camera.
	 */
	public int Create(int cameraID, ResultCallback cb){
		int ret = 0;
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version=" + version);
		Log.i(TAG, Util.getMethodLine() + "Create ScanDecoder");
		if(createSuccess){
			//说明已经create过一次，不需要再create一次了
			Log.i(TAG, Util.getMethodLine() + "you has Created once");
			ret = 2;
			return ret;
		}
		else{
			// The callback is registered before the camera opens, so it stays registered even when
			// a later step fails.
			CaptureActivity.setResultCallback(cb);
			
			if(cameraID == ScanDecoder.CAMERA_ID_BACK){
				Log.i(TAG, Util.getMethodLine() + "open back camera");
				//用户开启了采用后置摄像头
				ret = CaptureActivity.openCamera(false);
				// The back camera gets a max decode count of 100 and the front 55; InitDecoder
				// receives this count below.
				ScanDecoderParameter.setMaxDecodeCounts(100);
			}
			else{
				Log.i(TAG, Util.getMethodLine() + "open front camera");
				//用户开启了采用前置摄像头
				ret = CaptureActivity.openCamera(true);
				ScanDecoderParameter.setMaxDecodeCounts(55);
			}
			
			if(ret != 0){
				//说明打开相机失败
				Log.i(TAG, Util.getMethodLine() + "open camera failed");
				ret = 3;
				return ret;
			}
			else{
						
				String decodeCertificationPath = null;
				//Get DecodeLibID
				mNativeMethod = nativeMethod.getInstance();
				// A native library lacking GetDecodeLibID throws UnsatisfiedLinkError. That case
				// falls back to library ID 0, which then takes the code-order and
				// certification-directory branch.
				try {  
					ScanDecoderParameter.setLibID(mNativeMethod.GetDecodeLibID(0)); 
				} catch (UnsatisfiedLinkError e) { 
					e.printStackTrace();
					Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetDecodeLibID");
					ScanDecoderParameter.setLibID(0);
				}  
				
				//创建decodeCertification文件夹
				if(ScanDecoderParameter.getLibID() == 0){
					EnableCodeOrder();
					decodeCertificationPath = FileUtils.creatDecodeCertificationDir(mContext);
				}
							
				//Get JniLibVersion
				int jniLibVer;
				try {  
					jniLibVer = mNativeMethod.GetJniLibVersion(0);  
				} catch (UnsatisfiedLinkError e) { 
					e.printStackTrace();
					Log.i(TAG, Util.getMethodLine() + "No implementation in libjni_decode.so for GetJniLibVersion");
					jniLibVer = 0;
				}  
				Log.i(TAG, Util.getMethodLine() +"jniLibVer=" + jniLibVer);
				ScanDecoderParameter.setJniLibVersion(jniLibVer);
				
				//Get Beep Mode
				if(jniLibVer < 1130225)
				{
					ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(1));
				}
				else
				{
					ScanDecoderParameter.setBeepMode(mNativeMethod.GetBeepMode(0));
				}
				
				//Init decoder
				ret = mNativeMethod.InitDecoder(ScanDecoderParameter.getLibID(), ScanDecoderParameter.getMaxDecodeCounts(), decodeCertificationPath); 
				Log.i(TAG, Util.getMethodLine() +"NativeInitDecoder ret=" + ret);	
					
				// Any nonzero result closes the camera opened above. Code 4 reaches the final
				// return unchanged, and every other failure becomes 1.
				if(ret != 0)
				{ 
					CaptureActivity.closeCamera();
					if(ret == 4)
					{
						//激活识读库没有成功
						Log.i(TAG, Util.getMethodLine() + "activate license failed");
						
					}		
					else
					{
						Log.i(TAG, Util.getMethodLine() + "mNativeMethod.InitDecoder failed");
						ret = 1;
						return ret;
					}	
				}	
				else
				{
					//说明Create成功了
					createSuccess = true;
					ret = 0;
					return ret;
				}
			}

		}				
		
		return ret;
	}
	
	public int startScanDecode(Activity activity, Map<String, String> par, ArrayList<View> viewList){
		int ret = 0;
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version=" + version);
		Log.i(TAG, Util.getMethodLine() + "startScanDecode(activity, par, viewList)");
		//Set viewList
		ScanLayout.setViewList(viewList);
		// The view list has already been stored statically on ScanLayout, even if this delegate
		// then returns 1 because Create has not succeeded.
		ret = startScanDecode(activity, par);
		return ret;
	}
	
	public int startScanDecode(Activity activity, Map<String, String> par){
		int ret = 0;
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version=" + version);
		Log.i(TAG, Util.getMethodLine() + "startScanDecode(activity, par)");
		//初始化必须已经成功了
		if(!createSuccess){
			Log.i(TAG, Util.getMethodLine() + "ScanDecoder no create");
			ret = 1;
			return ret;
		}
		else{
			Intent intent = new Intent(activity, CaptureActivity.class);
			// Both parameters are optional and parsed with Integer.parseInt, so a non-numeric
			// value throws NumberFormatException before launch; for example, a PAR_SCAN_TIMEOUT of
			// "30" becomes an int extra of 30.
			if(par != null){
				//Set developTest
				String strParDevelopTest_value = par.get("PAR_DEVELOP_TEST");
				if(strParDevelopTest_value != null){
					int iParDevelopTest_value = Integer.parseInt(strParDevelopTest_value);
					intent.putExtra("PAR_DEVELOP_TEST", iParDevelopTest_value);
					Log.i(TAG, Util.getMethodLine() + "open develop test mode");
				}
				//Set scanTimeout
				String strParTimeout_value = par.get(PAR_SCAN_TIMEOUT);
				if(strParTimeout_value != null){
					int iParTimeout_value = Integer.parseInt(strParTimeout_value);
					intent.putExtra(PAR_SCAN_TIMEOUT, iParTimeout_value);
					Log.i(TAG, Util.getMethodLine() + "scanTimeout=" + iParTimeout_value);
				}
			}
			// The outcome returns to the caller's activity under
			// CaptureActivity.REQUEST_CODE_SCAN_DECODE; a 0 here means only that the activity was
			// launched.
			activity.startActivityForResult(intent, CaptureActivity.REQUEST_CODE_SCAN_DECODE);
		}
		
		return ret;
	}
	
	public void Destroy(){
		Log.i(TAG, Util.getMethodLine() + "ScanDecoder Version=" + version);
		Log.i(TAG, Util.getMethodLine() + "Destroy ScanDecoder");
		// The native exit uses the library ID saved during Create; without a successful Create,
		// neither the camera nor the decoder is touched.
		if(createSuccess){
			CaptureActivity.closeCamera();
			mNativeMethod.ExitDecoder(ScanDecoderParameter.getLibID());
		}	
		else{
			Log.i(TAG, Util.getMethodLine() + "ScanDecoder no create");
		}
		
		//复位createSuccess标志
		createSuccess = false;
	}
	
	public static String getVesion(){
		return version;
	}
	
	/**
	 * This is the callback registered with CaptureActivity in Create; it reports decoded text, a
	 * timeout, or a cancel.
	 */
	public interface ResultCallback{
		void onResult(String data); 
		
		void onTimeout();
		
		void onCancel();
	}
	
	/**
	 * Fetches the native singleton again and passes it the code order held in
	 * ScanDecoderParameter; Create calls this only when the library ID is 0.
	 */
	private void EnableCodeOrder(){
		mNativeMethod = nativeMethod.getInstance();
		mNativeMethod.EnableCodeOrder(ScanDecoderParameter.getCodeOrder());
	}

}
