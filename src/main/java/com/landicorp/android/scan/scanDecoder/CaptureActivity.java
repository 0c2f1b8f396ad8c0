/*
 * Runs the camera barcode-scanning screen and hands the decoded text back to whoever launched it,
 * both through the static resultCb and as an activity result. onCreate resolves resource ids by
 * name, reads launch extras and may start a one-shot timeout timer. doInit, run from onResume
 * unless isInitSelf is false, loads preferences, builds the layout and opens the camera once the
 * preview surface exists, creating a CaptureActivityHandler. The handler reports each decode
 * through decodeSuccessful_Callback, which restarts preview in continuous mode or otherwise tears
 * down, notifies and finishes. Success, the back key and the timeout all leave through doUnInit,
 * the callback and the synchronized ExitCaptureActivity. Static fields carry the callback, camera
 * choice and last code type across instances.
 */
package com.landicorp.android.scan.scanDecoder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.decode.CaptureActivityHandler;
import com.landicorp.android.scan.decode.Result;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;
import com.landicorp.android.scanview.GifView;
import com.landicorp.android.scanview.ScanLayout;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements SurfaceHolder.Callback so that opening the camera can wait until the preview surface
 * has actually been created.
 */
@TargetApi(9)
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "ScanDecoder_CaptureActivity";

	public static final int REQUEST_CODE_SCAN_DECODE = 1001;
	/**
	 * Extra key under which the decoded text is put into the result intent returned with
	 * RESULT_OK.
	 */
	public static final String RESULT_CODE_SCAN_DECODE_TEXT = "scan decode result text";

	/**
	 * Created in initCamera only after the camera driver opens, and set back to null by doUnInit
	 * after quitSynchronously, so every use checks for null first.
	 */
	private CaptureActivityHandler mCaptureActivityHandler;// 处理扫描成功后的消息
	private BeepManager beepManager;
	/**
	 * Reloaded from preferences on each doInit; when true a successful decode restarts preview
	 * instead of finishing the activity.
	 */
	boolean bContinuousScan = false;
	/**
	 * Static, so a choice made through openCamera before launch survives into the next instance;
	 * onCreate writes it to preferences.
	 */
	private static Boolean mFrontFaceCamera = false;

	private TextView TextView_resultText;
	/**
	 * Text and length of the most recent decode, kept only for the on-screen result text.
	 */
	private String barcodeText = "";
	private int decodeLenght = 0;
	/**
	 * Timestamps for the frame-rate figure: start is taken when preview_counts is 1, end on each
	 * later count.
	 */
	private long start = 0;
	private long end = 0;
	/**
	 * Static so callers can read it through getCodeType after the activity has gone; doInit resets
	 * it to 0.
	 */
	private static int mCodeType;

	/**
	 * Last decoded image and its success flag, written by displayDecodeResult and consumed by the
	 * save button, both under mBitmapLock.
	 */
	private Bitmap bitmap = null;
	private Boolean decodeSuccess = false;
	/**
	 * Created in doInit, so it is null until the first doInit.
	 */
	private Lock mBitmapLock = null;
	


	/**
	 * Read from the PAR_DEVELOP_TEST extra; besides the menu it lets a successful, non-continuous
	 * decode keep its bitmap for saving.
	 */
	private int iDevelopTest = 0;			//调试或者测试模式，为1时默认显示菜单

	/**
	 * Only one timeout is pending at a time; the timer is cancelled on exit or destroy.
	 */
	private Timer mScanTimeoutTimer = null;
	/**
	 * Milliseconds taken from the ScanDecoder.PAR_SCAN_TIMEOUT extra; 0 means no timeout is
	 * scheduled.
	 */
	private long mScanTimeout = 0;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static CaptureActivity instance;

	/**
	 * Used only to log how long passed between creation and the first displayed result.
	 */
	private long activityStartTime = 0;
	private long activityEndTime = 0;

	// 创建一个callback，当解码成功时回调它
	public static ScanDecoder.ResultCallback resultCb = null;
	/**
	 * When true, onResume and onPause call doInit and doUnInit themselves; when false the caller
	 * must call them.
	 */
	public static boolean isInitSelf = true;

	/**
	 * These ids are looked up by resource name in onCreate rather than taken from generated
	 * constants, and must be resolved before doInit uses them.
	 */
	private int menu_settings_id; 
	private int btnReScan_id;
	private int btnSaveIMG_id;
	private int scan_decoder_setting_preference_id;
	private int scan_decoder_settings_id;
	private int scan_layout_id;
	private int result_view_id;
	private int button_view_id;
	private int result_text_id;
	private int capture_preview_id;
	private int gif_id;
	private int scan_raw_id;

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; doInit uses it to decide between
	 * opening the camera at once and waiting for the callback.
	 */
	private boolean hasSurface;
	private ScanLayout mScanLayout;
	private View resultView;
	private View buttonView;

	/**
	 * Bound only when the front camera is used with no preview and the gif option is on.
	 */
	private GifView gifView;

	/**
	 * Window flags and requestWindowFeature are applied here, while setContentView is left to
	 * doInit; the timeout timer starts here, so it counts from creation rather than from resume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, Util.getMethodLine() + "begin");
		activityStartTime = System.currentTimeMillis();

		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before any content view is set, which here happens
		// only in doInit.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		menu_settings_id = GlobalState.getResId(getApplicationContext(), "id", "menu_settings");
		btnReScan_id = GlobalState.getResId(getApplicationContext(), "id", "btnReScan");
		btnSaveIMG_id = GlobalState.getResId(getApplicationContext(), "id", "btnSaveIMG");
		scan_decoder_setting_preference_id = GlobalState.getResId(getApplicationContext(), "xml", "scan_decoder_setting_preference");
		scan_decoder_settings_id = GlobalState.getResId(getApplicationContext(), "menu", "scan_decoder_settings");
		scan_layout_id = GlobalState.getResId(getApplicationContext(), "layout", "scan_layout");
		result_view_id = GlobalState.getResId(getApplicationContext(), "id", "result_view");
		button_view_id = GlobalState.getResId(getApplicationContext(), "id", "button_view");
		result_text_id = GlobalState.getResId(getApplicationContext(), "id", "result_text");
		capture_preview_id = GlobalState.getResId(getApplicationContext(), "id", "capture_preview");
		gif_id = GlobalState.getResId(getApplicationContext(), "id", "gif");
		scan_raw_id = GlobalState.getResId(getApplicationContext(), "raw", "scan");

		// With readAgain false, defaults from the preference XML are written only for keys never
		// set, so the reads in doInit always find a value.
		PreferenceManager.setDefaultValues(this, scan_decoder_setting_preference_id, false);

		mScanLayout = (ScanLayout) findViewById(GlobalState.getResId(getApplicationContext(), "id", "scanLayout"));
		Log.i(TAG, Util.getMethodLine() + "mScanLayout=" + mScanLayout + ",id="
				 + GlobalState.getResId(getApplicationContext(),"id","scanLayout"));

		beepManager = new BeepManager(this);

		Intent intent = getIntent();
		// Defaults to 0; only the value 1 turns on the developer menu.
		iDevelopTest = intent.getIntExtra("PAR_DEVELOP_TEST", 0);
		Log.i(TAG, Util.getMethodLine() + ",iDevelopTest=" + iDevelopTest);

		// Read as an int with default 0 and widened into the long millisecond field.
		mScanTimeout = intent.getIntExtra(ScanDecoder.PAR_SCAN_TIMEOUT, 0);
		Log.i(TAG, Util.getMethodLine() + ",mScanTimeout=" + mScanTimeout);


		// Persists the static camera choice so that readFrontFaceCameraFromXML in doInit picks it
		// up.
		PreferencesManager.writeFrontFaceCamera2XML(this, mFrontFaceCamera);

		// 初始化 CameraManager
		CameraManager.init(getApplication(), this);

		hasSurface = false;

		// Any earlier timer is cancelled before scheduling so that only one ScanTimeoutTask is
		// pending; the task fires once after mScanTimeout milliseconds.
		if (mScanTimeout != 0) {
			if (mScanTimeoutTimer != null) {
				mScanTimeoutTimer.cancel();
				mScanTimeoutTimer = null;
			}

			mScanTimeoutTimer = new Timer();
			mScanTimeoutTimer.schedule(new ScanTimeoutTask(), mScanTimeout);
		}

		instance = this;

		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the settings menu only in developer-test mode; otherwise the menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, Util.getMethodLine() + "begin");

		if (iDevelopTest == 1) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(scan_decoder_settings_id, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears and re-inflates on every preparation so items do not pile up on top of those added in
	 * onCreateOptionsMenu, and resets the ScanLayout flag that onPause sets.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i(TAG, Util.getMethodLine() + "begin");

		menu.clear();

		if (iDevelopTest == 1) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(scan_decoder_settings_id, menu);

			ScanLayout.setRemoveViewFlag(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Fixed list of two cut sizes that does not depend on the camera.
	 */
	private CharSequence[] getSupportPreviewCutSizes() {
		CharSequence supportPreviewCutSizes[] = new CharSequence[] { PreferencesManager.VALUE_PREVIEW_CUT_SIZE_640x480, PreferencesManager.VALUE_PREVIEW_CUT_SIZE_400x400 };

		return supportPreviewCutSizes;
	}

	/**
	 * Returns null when the cut-size key has never been stored.
	 */
	private String getCurrentPreviewCutSize() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String CurrentPreviewCutSize = settings.getString(PreferencesManager.KEY_PREVIEW_CUT_SIZE, null);
		LogUtils.i(TAG, Util.getMethodLine() + "CurrentPreviewCutSize=" + CurrentPreviewCutSize);
		
		return CurrentPreviewCutSize;
	}

	/**
	 * Formats each preview size the open camera supports as width "x" height, e.g. 1280 by 720
	 * gives "1280x720"; returns null if no camera is open.
	 */
	private CharSequence[] getSupportPreviewSize() {
		CharSequence[] sizes = null;
		Camera camera = CameraManager.get().getCamera();
		if (camera != null) {
			List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
			sizes = new CharSequence[supportedPreviewSizes.size()];
			for (int i = 0; i < supportedPreviewSizes.size(); i++) {
				Camera.Size size = supportedPreviewSizes.get(i);
				String s = size.width + "x" + size.height;
				sizes[i] = s;
			}
		} else {
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}

		return sizes;
	}

	/**
	 * Same "WxH" format for CameraManager's default size, or null when it reports none.
	 */
	private String getDefaultPreviewSize() {
		String defaultPreviewSize = null;
		Point point = CameraManager.get().getDefaultPreviewSize();
		if (point == null) {
			LogUtils.e(TAG, Util.getMethodLine() + "point=null");
		} else {
			defaultPreviewSize = point.x + "x" + point.y;
		}

		return defaultPreviewSize;
	}

	/**
	 * Same "WxH" format for CameraManager's best size, or null when it reports none.
	 */
	private String getBestPreviewSize() {
		String bestPreviewSize = null;
		Point point = CameraManager.get().getBestPreviewSize();
		if (point == null) {
			LogUtils.e(TAG, Util.getMethodLine() + "point=null");
		} else {
			bestPreviewSize = point.x + "x" + point.y;
		}

		return bestPreviewSize;
	}

	/**
	 * Copies the camera's supported focus modes into an array, or returns null with no open
	 * camera; the first log line prints only the platform constant values.
	 */
	private CharSequence[] getSupportFocusModes() {
		CharSequence[] support_focus_modes = null;
		
		LogUtils.i(TAG, Util.getMethodLine() + "FOCUS_MODE_AUTO="+Camera.Parameters.FOCUS_MODE_AUTO+",FOCUS_MODE_INFINITY="+Camera.Parameters.FOCUS_MODE_INFINITY
				+",FOCUS_MODE_MACRO="+Camera.Parameters.FOCUS_MODE_MACRO+",FOCUS_MODE_FIXED="+Camera.Parameters.FOCUS_MODE_FIXED
				+",FOCUS_MODE_EDOF="+Camera.Parameters.FOCUS_MODE_EDOF+",FOCUS_MODE_CONTINUOUS_VIDEO="+Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		Camera camera = CameraManager.get().getCamera();
		if (camera != null) {
			List<String> ListSupportFocusModes = camera.getParameters().getSupportedFocusModes();
			support_focus_modes = new CharSequence[ListSupportFocusModes.size()];
			for (int i = 0; i < ListSupportFocusModes.size(); i++) {
				String FocusMode = ListSupportFocusModes.get(i);
				support_focus_modes[i] = FocusMode;
			}
		} else {
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}
		
		return support_focus_modes;
	}

	/**
	 * Reads the focus mode from the live camera parameters, so it reflects what the camera reports
	 * rather than the stored preference.
	 */
	private String getCurrentFocusMode() {
		String CurrentFocusMode = null;
		Camera camera = CameraManager.get().getCamera();
		if (camera != null) {
			CurrentFocusMode = camera.getParameters().getFocusMode();
			LogUtils.i(TAG, Util.getMethodLine() + "CurrentFocusMode=" + CurrentFocusMode);
		} else {
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}

		return CurrentFocusMode;
	}

	/**
	 * Builds one string per integer index from min to max inclusive, e.g. min -2 and max 2 give
	 * five entries "-2" through "2"; the step only feeds the logged value, e.g. index 2 with step
	 * 0.5 logs 1.0.
	 */
	private CharSequence[] getSupportExposureCompensationIndexs() {
		CharSequence[] ExposureCompensationIndexs = null;
		Camera camera = CameraManager.get().getCamera();
		if (camera != null) {
			int MinExposureCompensationIndex = camera.getParameters().getMinExposureCompensation();
			int MaxExposureCompensationIndex = camera.getParameters().getMaxExposureCompensation();
			float ExposureCompensationStep = camera.getParameters().getExposureCompensationStep();
			int CurrentExposureCompensationIndex = camera.getParameters().getExposureCompensation();
			float CurrentExposureValue = CurrentExposureCompensationIndex * ExposureCompensationStep;

			LogUtils.i(TAG, Util.getMethodLine() + "CurrentExposureCompensationIndex=" + CurrentExposureCompensationIndex
					+ ",ExposureCompensationStep=" + ExposureCompensationStep + ",MinExposureCompensationIndex="
					+ MinExposureCompensationIndex + ",MaxExposureCompensationIndex=" + MaxExposureCompensationIndex
					+ ",CurrentExposureValue=" + CurrentExposureValue);

			// Both limits being 0 is taken to mean the camera has no exposure compensation, and
			// null is returned instead of a one-entry list.
			if (MaxExposureCompensationIndex==0 && MinExposureCompensationIndex==0) {
				LogUtils.i(TAG, Util.getMethodLine() + "phone not support Exposure Compensation");
				
				return null;
			}

			int sizeExposureCompensationIndex = 0;
			sizeExposureCompensationIndex = MaxExposureCompensationIndex - MinExposureCompensationIndex + 1;
			ExposureCompensationIndexs = new CharSequence[sizeExposureCompensationIndex];

			int i = 0;
			for (int ec_index = MinExposureCompensationIndex; ec_index <= MaxExposureCompensationIndex; ec_index++, i++) {
				String s = Integer.toString(ec_index);
				ExposureCompensationIndexs[i] = s;
			}
		} else {
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}

		return ExposureCompensationIndexs;
	}

	/**
	 * Returns "0" when no camera is open, the same string as a real index of 0.
	 */
	private String getCurrentExposureCompensationIndex() {
		Camera camera = CameraManager.get().getCamera();
		int CurrentExposureCompensationIndex = 0;
		if (camera != null) {
			CurrentExposureCompensationIndex = camera.getParameters().getExposureCompensation();
			LogUtils.i(TAG, Util.getMethodLine() + "CurrentExposureCompensationIndex=" + CurrentExposureCompensationIndex);
		} else {
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}

		return Integer.toString(CurrentExposureCompensationIndex);
	}

	/**
	 * In developer mode, opens SettingsActivity with the live camera's capabilities as extras;
	 * whether the front or back preview-size keys are filled depends on the stored front-camera
	 * preference.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG, Util.getMethodLine() + "begin");
		boolean bRet;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if (item.getItemId() == menu_settings_id) {
			intent.setClassName(this, SettingsActivity.class.getName());

			if (PreferencesManager.getFrontFaceCamera()) {
				CharSequence[] supportPreviewSizes = getSupportPreviewSize();
				intent.putExtra(PreferencesManager.FRONT_CAMERA_SUPPORT_PREVIEW_SIZES, supportPreviewSizes);
				String defaultPreviewSize = getDefaultPreviewSize();
				intent.putExtra(PreferencesManager.FRONT_CAMERA_DEFAULT_PREVIEW_SIZES, defaultPreviewSize);
				String bestPreviewSize = getBestPreviewSize();
				intent.putExtra(PreferencesManager.FRONT_CAMERA_BEST_PREVIEW_SIZES, bestPreviewSize);
			} else {
				CharSequence[] supportPreviewSizes = getSupportPreviewSize();
				intent.putExtra(PreferencesManager.BACK_CAMERA_SUPPORT_PREVIEW_SIZES, supportPreviewSizes);
				String defaultPreviewSize = getDefaultPreviewSize();
				intent.putExtra(PreferencesManager.BACK_CAMERA_DEFAULT_PREVIEW_SIZES, defaultPreviewSize);
				String bestPreviewSize = getBestPreviewSize();
				intent.putExtra(PreferencesManager.BACK_CAMERA_BEST_PREVIEW_SIZES, bestPreviewSize);
			}
			
			CharSequence[] supportPreviewCutSizes = getSupportPreviewCutSizes();
			intent.putExtra(PreferencesManager.SUPPORT_PREVIEW_CUT_SIZES, supportPreviewCutSizes);
			String currentPreviewCutSize = getCurrentPreviewCutSize();
			intent.putExtra(PreferencesManager.CURRENT_PREVIEW_CUT_SIZE, currentPreviewCutSize);

			CharSequence[] supportFocusModes = getSupportFocusModes();
			intent.putExtra(PreferencesManager.SUPPORT_FOCUS_MODES, supportFocusModes);
			String currentFocusMode = getCurrentFocusMode();
			intent.putExtra(PreferencesManager.CURRENT_FOCUS_MODE, currentFocusMode);

			CharSequence[] supportExposureCompensationIndexs = getSupportExposureCompensationIndexs();
			intent.putExtra(PreferencesManager.SUPPORT_EXPOSURE_COMPENSATION_INDEXS, supportExposureCompensationIndexs);
			String currentExposureCompensationIndex = getCurrentExposureCompensationIndex();
			intent.putExtra(PreferencesManager.CURRENT_EXPOSURE_COMPENSATION_INDEX, currentExposureCompensationIndex);

			startActivity(intent);
			bRet = true;
		} else {
			bRet = super.onOptionsItemSelected(item);
		}

		return bRet;
	}

	/**
	 * Paired with onPause so that each resume rebuilds the scanning state and each pause tears it
	 * down.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, Util.getMethodLine() + "begin");

		if (isInitSelf) {
			Log.i(TAG, Util.getMethodLine() + "isInitSelf=true, sdk doInit");
			doInit();
		} else {
			Log.i(TAG, Util.getMethodLine() + "isInitSelf=false, user init it");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, Util.getMethodLine() + "begin");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, Util.getMethodLine() + "begin");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, Util.getMethodLine() + "begin");
	}

	/**
	 * Tears down through doUnInit before the ScanLayout flag is set.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, Util.getMethodLine() + "begin");

		if (isInitSelf) {
			Log.i(TAG, Util.getMethodLine() + "isInitSelf=true, sdk doUnInit");
			doUnInit();
		} else {
			Log.i(TAG, Util.getMethodLine() + "isInitSelf=false, user uninit it");
		}

		ScanLayout.setRemoveViewFlag(true);		//设置标志位
	}

	/**
	 * Cancelling the timer here keeps a pending timeout from firing after destruction; the static
	 * instance is cleared as well.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, Util.getMethodLine() + "begin");

		beepManager.release();

		if (mScanTimeoutTimer != null) {
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		instance = null;

		ScanLayout.clearViewList();		//清除列表
	}

	/**
	 * Back stops decoding first so no result can arrive after onCancel, then reports cancel and
	 * finishes; returning true consumes the key so the default back handling does not run as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, Util.getMethodLine() + "begin");
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.i(TAG, Util.getMethodLine() + "KEYCODE_BACK");
			doUnInit();
			if (resultCb != null) {
				resultCb.onCancel();
			}
			ExitCaptureActivity(RESULT_CANCELED, null);

			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	/**
	 * Synchronized because it is reached from the UI thread and from the Timer thread; once finish
	 * has run, isFinishing turns a later call, e.g. a timeout after a success, into a no-op.
	 */
	private synchronized void ExitCaptureActivity(int resultCode, Intent data) {
		if (isFinishing()) {
			Log.i(TAG, Util.getMethodLine() + "CaptureActivity is finishing, so do nothing");
			return;
		}

		Log.i(TAG, Util.getMethodLine() + "begin finish CaptureActivity");
		if (mScanTimeoutTimer != null) {
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		setResult(resultCode, data);
		finish();
	}

	/**
	 * Hides the rescan and save buttons except in continuous mode or when save-just-once keeps
	 * them visible.
	 */
	private void resetStatusView() {
		if (!bContinuousScan && !PreferencesManager.getSaveBitmapJustOnce()) {
			buttonView.setVisibility(View.GONE);
		}
	}

	/**
	 * Also hides the status buttons, whether or not a handler exists.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (mCaptureActivityHandler != null) {
			// 101: 重新开始预览
			mCaptureActivityHandler.sendEmptyMessageDelayed(101, delayMS);
		}

		resetStatusView();
	}

	/**
	 * Does nothing when no handler exists, e.g. before initCamera succeeds or after doUnInit.
	 */
	public void stopPreviewAfterDelay(long delayMS) {
		if (mCaptureActivityHandler != null) {
			// 102: 停止预览
			mCaptureActivityHandler.sendEmptyMessageDelayed(102, delayMS);
		}
	}

	/**
	 * Called for each decode: optionally beeps, records and displays the result, then in
	 * continuous mode restarts preview at once; otherwise, outside test mode, it tears down,
	 * notifies resultCb and finishes with RESULT_OK. In test mode it neither restarts nor exits,
	 * so the rescan button is needed to continue.
	 */
	public void decodeSuccessful_Callback(Result rawResult, int preview_counts, int success_counts, int fail_counts,
			int jni_cost_time, int scanAndDecodeTime) {
		if (ScanDecoderParameter.getBeepMode() == ScanDecoderParameter.USE_SPEAKER) {
			LogUtils.i(TAG, Util.getMethodLine() + "BeepMode=USE_SPEAKER, so call beepManager.playBeepSoundAndVibrate()");
			beepManager.playBeepSoundAndVibrate();
		}
		
		barcodeText = rawResult.getmBarcodeText();
		decodeLenght = rawResult.getmDecodeLenght();

		// Below this library version the stored code type is -1, while the display still receives
		// the raw code type from the result.
		if (ScanDecoderParameter.getJniLibVersion() < 1140511) {
			mCodeType = -1;
		} else {
			mCodeType = rawResult.getCodeType();
		}

		Bitmap barcode = rawResult.getmBitmap();
		
		displayDecodeResult(true, rawResult.getCodeType(), barcode, preview_counts, success_counts,
				fail_counts, jni_cost_time, scanAndDecodeTime);

		if (bContinuousScan) {
			restartPreviewAfterDelay(0L);
		} else {
			boolean bTestMode = PreferencesManager.getTestMode();
			if (!bTestMode) {
				doUnInit();

				if (resultCb != null) {
					resultCb.onResult(rawResult.getmBarcodeText());
				}

				Intent intent = new Intent();
				intent.putExtra(RESULT_CODE_SCAN_DECODE_TEXT, rawResult.getmBarcodeText());
				ExitCaptureActivity(RESULT_OK, intent);
			}
		}
	}

	/**
	 * The front camera opens with a null holder, so no preview is drawn. On an IOException or
	 * RuntimeException the method returns before creating the handler, so no decoding starts.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			if (PreferencesManager.getFrontFaceCamera()) {
				Log.i(TAG, Util.getMethodLine() + "front camera no surfaceHolder,no preview");
				CameraManager.get().openDriver(null);
			} else {
				CameraManager.get().openDriver(surfaceHolder);
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
			return;

		} catch (RuntimeException e) {
			e.printStackTrace();
			return;
		}

		// The handler is created only once per init; doUnInit must null it for a later init to
		// build a fresh one.
		if (mCaptureActivityHandler == null) {
			// 新建一个handler，在这个handler中处理扫描成功后的逻辑
			mCaptureActivityHandler = new CaptureActivityHandler(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * The guard keeps a repeated callback from opening the camera twice.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public Handler getHandler() {
		return mCaptureActivityHandler;
	}

	/**
	 * Keeps the bitmap for saving when save-just-once is on, or in developer mode on a successful,
	 * non-continuous decode. Frame speed is (preview_counts - 1) / elapsed ms * 1000, e.g. 11
	 * previews over 2000 ms gives 10 / 2000 * 1000 = 5 fps.
	 */
	public void displayDecodeResult(Boolean decodeSuccess, int codeType, Bitmap bitmap, int preview_counts,
			int success_counts, int fail_counts, int jni_cost_time, int scanAndDecodeTime) {
		activityEndTime = System.currentTimeMillis();
		LogUtils.i(TAG, Util.getMethodLine() + "startActivity time=" + (activityEndTime - activityStartTime));

		if (PreferencesManager.getSaveBitmapJustOnce()) {
			buttonView.setVisibility(View.VISIBLE);
			mBitmapLock.lock();
			this.bitmap = bitmap;
			this.decodeSuccess = decodeSuccess;
			mBitmapLock.unlock();
		} else if (!bContinuousScan && iDevelopTest == 1 && decodeSuccess == true) {
			buttonView.setVisibility(View.VISIBLE);
			mBitmapLock.lock();
			this.bitmap = bitmap;
			this.decodeSuccess = decodeSuccess;
			mBitmapLock.unlock();
		}

		if (PreferencesManager.getShowResult()) {
			resultView.setVisibility(View.VISIBLE);

			long timeElapse = 0;
			float curSpeed = 0;

			// The speed depends on the call with preview_counts 1 arriving first, since start is
			// only taken then; start is shared with displayPreveiwCounts.
			if (preview_counts == 1) {
				start = System.currentTimeMillis();
			}
			if (preview_counts > 1) {
				end = System.currentTimeMillis();
				timeElapse = end - start;
				curSpeed = (float) ((preview_counts * 1.0 - 1) / timeElapse * 1000);
			}

			TextView_resultText
					.setText("text=" + barcodeText + "\nlenght=" + decodeLenght + "\ncodeType=" + codeType
							+ "=" + CodeType.getCodeTypeString(codeType)
							+ "\nDecodeTime=" + jni_cost_time + " ms"
							+ "\nscanAndDecodeTime=" + scanAndDecodeTime + " ms"
							+ "\nsuccess_counts=" + success_counts
							+ "\nfail_counts=" + fail_counts
							+ "\npreview_counts=" + preview_counts
							+ "\ntimeElapse=" + timeElapse + " ms"
							+ "\nFramSpeed=" + curSpeed + " fps");
		}
	}

	/**
	 * Same frame-rate calculation as displayDecodeResult, showing only the counts when nothing has
	 * been decoded.
	 */
	public void displayPreveiwCounts(int preview_counts) {
		resultView.setVisibility(View.VISIBLE);

		long timeElapse = 0;
		float curSpeed = 0;

		if (preview_counts == 1) {
			start = System.currentTimeMillis();
		}
		if (preview_counts > 1) {
			end = System.currentTimeMillis();
			timeElapse = end - start;
			curSpeed = (float) ((preview_counts * 1.0 - 1) / timeElapse * 1000);
		}
		TextView_resultText.setText("preview_counts=" + preview_counts
				+ "\ntimeElapse=" + timeElapse + " ms"
				+ "\nFramSpeed=" + curSpeed + " fps");
	}

	/**
	 * After a doInit this is 0 until a decode happens, and -1 for results from library versions
	 * below the threshold in decodeSuccessful_Callback.
	 */
	public static int getCodeType() {
		return mCodeType;
	}

	/**
	 * Static, so it must be set before the activity reports anything, and it stays set for later
	 * instances.
	 */
	public static void setResultCallback(ScanDecoder.ResultCallback cb) {
		resultCb = cb;
	}

	/**
	 * Records the choice in the static field, which the next onCreate persists; returns
	 * CameraManager's code, or 1 when an IOException is thrown.
	 */
	public static int openCamera(boolean bFrontFaceCamera) {
		int ret = 0;

		mFrontFaceCamera = bFrontFaceCamera;

		try {
			ret = CameraManager.openCamera(bFrontFaceCamera);
		} catch (IOException e) {
			e.printStackTrace();
			ret = 1;
		}

		return ret;
	}

	public static void closeCamera() {
		CameraManager.closeDriver();
	}

	/**
	 * Loads every scanner preference into PreferencesManager before anything reads it, rebuilds
	 * the layout, wires the views and buttons, then opens the camera now or after surfaceCreated.
	 */
	public void doInit() {
		PreferencesManager.readTestModeFromXML(this);
		PreferencesManager.readShouldPlayBeepFromXML(this);
		PreferencesManager.readShouldVibrateFromXML(this);
		PreferencesManager.readContinuousScanFromXML(this);
		PreferencesManager.readFlashLightFromXML(this);
		PreferencesManager.readFrontFaceCameraFromXML(this);
		PreferencesManager.readUseGifPictureFromXML(this);
		PreferencesManager.readNoPreviewFromXML(this);
		PreferencesManager.readOnlyPreviewFromXML(this);
		PreferencesManager.readShowResultFromXML(this);
		PreferencesManager.readSaveBitmapJustOnceFromXML(this);
		PreferencesManager.readSaveBitmapContinuousFromXML(this);
		PreferencesManager.readFrontCameraPreviewSizeFromXML(this);
		PreferencesManager.readBackCameraPreviewSizeFromXML(this);
		PreferencesManager.readPreviewCutSizeFromXML(this);
		PreferencesManager.readFocusModeFromXML(this);
		PreferencesManager.readExposureCompensationIndexFromXML(this);
		PreferencesManager.setScanModuleMode(false);

		// With the back camera and this decode library, the back preview size is forced to 640x480
		// whatever the stored preference says.
		if (!mFrontFaceCamera && ScanDecoderParameter.getLibID() == ScanDecoderParameter.LIB_ID_PENGUIN) {
			Log.i(TAG, Util.getMethodLine() + "use back camera and penguin decodeLib, so set previewSize to 640x480");
			PreferencesManager.setBackCameraPreviewSize("640x480");
		}

		mCodeType = 0;
		beepManager.updatePrefs();
		bContinuousScan = PreferencesManager.getContinuousScan();
		Log.i(TAG, Util.getMethodLine() + "continuousScan=" + bContinuousScan);
		// The content view is set on every doInit, so all view references below are looked up
		// again after each resume.
		setContentView(scan_layout_id);

		if (PreferencesManager.getFrontFaceCamera()) {
			Log.d(TAG, "front camera do not open preview default");

			if (PreferencesManager.getNoPreview()) {
				if (PreferencesManager.getUseGifPicture()) {
					gifView = (GifView) findViewById(gif_id);

					// #识别为图片
					gifView.setMovieResource(scan_raw_id);
				}
			}
		} else {
			Log.d(TAG, "back camera open preview default");
		}

		// A new lock is made on each init, and the save button uses whichever lock is current.
		mBitmapLock = new ReentrantLock();
		resultView = findViewById(result_view_id);
		buttonView = findViewById(button_view_id);
		TextView_resultText = (TextView) findViewById(result_text_id);

		Button btnReScan = (Button) findViewById(btnReScan_id);
		btnReScan.setOnClickListener(btnClick);
		Button btnSaveIMG = (Button) findViewById(btnSaveIMG_id);
		btnSaveIMG.setOnClickListener(btnClick);

		SurfaceView surfaceView = (SurfaceView) findViewById(capture_preview_id);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();

		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			// This surface type is needed on older platform versions for a camera preview surface.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		inited = true;
	}

	/**
	 * Reached from pause, back, success and timeout, so the inited check makes repeat calls return
	 * early; quitSynchronously stops the handler before it is dropped.
	 */
	public void doUnInit() {
		Log.i(TAG, Util.getMethodLine() + "doUnInit begin");

		if (!inited) {
			Log.i(TAG, Util.getMethodLine() + "no inited, return");
			return;
		}

		if (mCaptureActivityHandler != null) {
			mCaptureActivityHandler.quitSynchronously();
			mCaptureActivityHandler = null;
		}

		inited = false;
	}

	/**
	 * Set at the end of doInit and cleared by doUnInit.
	 */
	public boolean inited = false;

	/**
	 * One listener serves both buttons and tells them apart by the ids resolved in onCreate.
	 */
	private View.OnClickListener btnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == btnReScan_id) {
				LogUtils.i(TAG, Util.getMethodLine() + "btnReScan");
				CaptureActivity.this.restartPreviewAfterDelay(0L);
			} else if (v.getId() == btnSaveIMG_id) {
				LogUtils.i(TAG, Util.getMethodLine() + "btnSaveIMG");
				// Preview is stopped through the handler before the held bitmap is written.
				CaptureActivity.this.stopPreviewAfterDelay(0L);

				// The bitmap is recycled after saving and the field cleared, so a second press
				// saves nothing until the next decode sets a new bitmap.
				mBitmapLock.lock();
				if (bitmap != null) {
					FileUtils.saveBitmap(bitmap, "JustOnce", decodeSuccess);
					bitmap.recycle();
					bitmap = null;
				}
				mBitmapLock.unlock();
			}
		}
	};

	/**
	 * Runs on the Timer's own thread, not the UI thread, and fires once after PAR_SCAN_TIMEOUT
	 * milliseconds unless an exit or onDestroy cancels the timer first.
	 */
	private class ScanTimeoutTask extends TimerTask {

		/**
		 * Follows the same teardown order as the back key but reports onTimeout;
		 * ExitCaptureActivity's synchronization and isFinishing check cover a race with a success
		 * on the UI thread.
		 */
		@Override
		public void run() {
			Log.i(TAG, Util.getMethodLine() + "ScanTimeout, ScanTimeoutTask run, begin ExitCaptureActivity");

			doUnInit();

			if (resultCb != null) {
				resultCb.onTimeout();
			}

			ExitCaptureActivity(RESULT_CANCELED, null);
		}

	}

}
