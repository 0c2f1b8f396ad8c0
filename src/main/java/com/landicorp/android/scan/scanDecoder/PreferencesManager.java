/*
 * Holds scanner settings as static in-memory flags and strings shared across the process, along
 * with the preference key names used to persist them. Each setting follows one pattern. A get/set
 * pair touches only the static field. A read...FromXML method copies the stored value from the
 * app's default SharedPreferences into that field. Where present, a write...2XML method commits a
 * value to storage without touching the field. A persisted change therefore shows up through the
 * getter only after the matching read runs again or the setter is also called.
 */
package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Made only of static members, so every caller in the process sees the same cached values and no
 * instance state is involved.
 */
public final class PreferencesManager {
	/**
	 * The log tag is prefixed so these entries group with other ScanDecoder logs; only the
	 * test-mode and no-preview reads log their loaded value.
	 */
	private static final String TAG = "ScanDecoder_" + PreferencesManager.class.getSimpleName();

    /**
     * These are the key names under which settings are stored in default SharedPreferences;
     * renaming one loses access to any value already saved under the old name.
     */
    public static final String KEY_USE_GIF_PICTURE = "UseGifPicture";
    public static final String KEY_VIBRATE = "play_vibrate";
    public static final String KEY_PLAY_BEEP = "play_beep";
    public static final String KEY_FRONT_FACE_CAMERA = "frontFaceCamera";     //是否使用前置摄像头
    public static final String KEY_FLASH_LIGHT = "flashLight";  //是否启用闪光灯
    public static final String KEY_CONTINUOUS_SCAN = "continuous_scan";  //是否启用连扫模式
	/**
	 * Per-camera preview size keys are read below with a null default, so an unset key leaves the
	 * matching getter returning null.
	 */
	public static final String KEY_BACK_CAMERA_PREVIEW_SIZE = "BackCamera_preview_size";
	public static final String KEY_FRONT_CAMERA_PREVIEW_SIZE = "frontCamera_preview_size";
	/**
	 * These are key names for default, supported and best preview sizes per camera; this class
	 * itself only defines them and never reads or writes them.
	 */
	public static final String BACK_CAMERA_DEFAULT_PREVIEW_SIZES = "back_camera_default_preview_size";
	public static final String BACK_CAMERA_SUPPORT_PREVIEW_SIZES = "back_camera_support_preview_sizes";
	public static final String FRONT_CAMERA_DEFAULT_PREVIEW_SIZES = "front_camera_default_preview_size";
	public static final String FRONT_CAMERA_SUPPORT_PREVIEW_SIZES = "front_camera_support_preview_sizes";
	public static final String BACK_CAMERA_BEST_PREVIEW_SIZES = "back_camera_best_preview_size";
	public static final String FRONT_CAMERA_BEST_PREVIEW_SIZES = "front_camera_best_preview_size";
	public static final String NO_SUPPORT = "NO Support";
	public static final String KEY_ONLY_PREVIEW = "onlyPreview";
	public static final String KEY_NO_PREVIEW = "NoPreview";
	public static final String KEY_TEST_MODE = "test_mode";
	public static final String KEY_SHOW_RESULT = "showResult";
	public static final String KEY_SAVE_BITMAP_JUST_ONCE = "saveBitmapJustOnce";
	public static final String KEY_SAVE_BITMAP_CONTINUOUS = "saveBitmapContinuous";
	public static final String KEY_SCENE_MODE = "sceneMode";
	public static final String KEY_WHITE_BALANCE = "whiteBalance";
	public static final String KEY_COLOR_EFFECT = "colorEffect";
	public static final String KEY_EXPOSURE_COMPENSATION = "exposureCompensation";
	public static final String KEY_ANTI_BANDING = "antiBanding";
	public static final String KEY_FOCUS_MODE = "focusMode";
	/**
	 * These are paired current/support key names; the read methods in this class use the KEY_
	 * variants instead, so focus mode, exposure and cut size are fetched under KEY_FOCUS_MODE,
	 * KEY_EXPOSURE_COMPENSATION and KEY_PREVIEW_CUT_SIZE.
	 */
	public static final String CURRENT_EXPOSURE_COMPENSATION_INDEX = "current_ExposureCompensationIndex";
	public static final String SUPPORT_EXPOSURE_COMPENSATION_INDEXS = "support_ExposureCompensationIndexs";
	public static final String CURRENT_FOCUS_MODE = "current_focus_mode";
	public static final String SUPPORT_FOCUS_MODES = "support_focus_modes";
	public static final String KEY_GAIN = "gain";
	public static final String KEY_ZOOM = "zoom";
	public static final String KEY_DECODE_LIBRARY = "decodeLibrary";
	public static final String CURRENT_DECODE_LIBRARY = "current_DecodeLibrary";
	public static final String SUPPORT_DECODE_LIBRARYS = "support_DecodeLibrarys";
	public static final String KEY_PREVIEW_CUT_SIZE = "preview_cut_size";
	public static final String CURRENT_PREVIEW_CUT_SIZE = "current_preview_cut_size";
	public static final String SUPPORT_PREVIEW_CUT_SIZES = "support_preview_cut_size";
	/**
	 * Cut sizes are plain width-x-height strings, and getPreviewCutSize returns the stored text
	 * unchanged, so comparisons with these constants must match exactly, including the lowercase
	 * x.
	 */
	public static final String VALUE_PREVIEW_CUT_SIZE_640x480 = "640x480";
	public static final String VALUE_PREVIEW_CUT_SIZE_400x400 = "400x400";
	
	/**
	 * These keys are named after barcode symbologies for storing per-symbology settings; each is
	 * an exact string, so spelling and case must match what was saved.
	 */
	public static final String KEY_CODE_AZTEC = "Aztec";
	public static final String KEY_CODE_CODE_11 = "Code_11";
	public static final String KEY_CODE_CODE_128 = "Code_128";
	public static final String KEY_CODE_CODE_39 = "Code_39";
	public static final String KEY_CODE_CODE_93 = "Code_93";
	public static final String KEY_CODE_CODABAR = "Codabar";
	public static final String KEY_CODE_CODABLOCK = "Codablock";
	public static final String KEY_CODE_COMPOSITE_CODE = "Composite_Code";
	public static final String KEY_CODE_DATA_MATRIX = "Data_Matrix";
	public static final String KEY_CODE_HANXIN = "Hanxin";
	public static final String KEY_CODE_HONG_KONG_2_OF_5 = "Hong_Kong_2_of_5";
	/**
	 * This key has a space rather than an underscore before the final 5, and lookups must use the
	 * string exactly as written.
	 */
	public static final String KEY_CODE_INTERLEAVED_2_OF_5 = "Interleaved_2_of 5";
	public static final String KEY_CODE_MATRIX_2_OF_5 = "Matrix_2_of_5";
	public static final String KEY_CODE_MAXICODE = "MaxiCode";
	public static final String KEY_CODE_MICRO_PDF417 = "MicroPDF417";
	public static final String KEY_CODE_MSI_PLESSEY = "MSI_Plessey";
	public static final String KEY_CODE_PDF417 = "PDF417";
	public static final String KEY_CODE_POSTAL = "Postal";
	public static final String KEY_CODE_QR_CODE = "QR_Code";
	public static final String KEY_CODE_STRAIGHT_2_OF_5 = "Straight_2_of_5";
	public static final String KEY_CODE_TRIOPTIC_CODE_39 = "Trioptic_Code_39";
	public static final String KEY_CODE_UPC_EAN_JAN = "UPC_EAN_JAN";
	
	public static final String KEY_CODE_KOREA_POST = "Korea_Post";			
	public static final String KEY_CODE_PHARMACODE  = "Pharmacode";			
	
	public static final String KEY_CODE_NEC_2_OF_5 = "NEC_2_of_5";
	
	public static final String KEY_CODE_TELEPEN = "Telepen";
	
	public static final String KEY_CODE_REDUCED_SPACE_SYMBOLOGY = "Reduced_Space_Symbology";
	public static final String KEY_CODE_LINEAR_SYMBOLOGY_GROUP = "Linear_Symbology_Group";

    /**
     * The cached values all start false or null and change only through a setter or a
     * read...FromXML call; no write...2XML method assigns any of them.
     */
    private static boolean NoPreview = false;
    private static boolean TestMode = false;
    private static boolean ShowResult = false;
    private static boolean SaveBitmapJustOnce = false;
    private static boolean SaveBitmapContinuous = false;
    /**
     * ScanModuleMode has no key and no read or write method here, so it lives only in memory and
     * is false again in a new process.
     */
    private static boolean ScanModuleMode = false;

    private static boolean OnlyPreview = false;
    private static boolean shouldPlayBeep = false;
    private static boolean shouldVibrate = false;
    private static boolean ContinuousScan = false;
    private static boolean UseGifPicture = false;
    private static boolean FlashLight = false;
    private static boolean FrontFaceCamera = false;
    /**
     * String settings stay null until read, and a missing stored key also yields null, so callers
     * of the string getters must handle null.
     */
    private static String FrontCameraPreviewSize = null;
    private static String BackCameraPreviewSize = null;
    private static String FocusMode = null;
    private static String ExposureCompensationIndex = null;
    private static String PreviewCutSize = null;

	
	public static boolean getTestMode(){
		return TestMode;
	}
	
	public static void setTestMode(boolean testmode){
		TestMode = testmode;
	}
	
	/**
	 * Loads test mode from storage, using false when the key is missing, and logs the result.
	 */
	public static void readTestModeFromXML(Activity activity){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		TestMode = prefs.getBoolean(KEY_TEST_MODE, false);
		Log.d(TAG, "TestMode=" + TestMode);
	}
	

	
	/**
	 * commit writes synchronously before returning. The cached TestMode is left as it was, so call
	 * setTestMode or readTestModeFromXML to make the getter reflect the new value.
	 */
	public static void writeTestMode2XML(Activity activity, boolean enable) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(KEY_TEST_MODE, enable);
	    editor.commit();
	}
	
    public static boolean getShouldPlayBeep(){
    	return shouldPlayBeep;
    }
    
    public static void setShouldPlayBeep(boolean playBeep){
    	shouldPlayBeep = playBeep;
    }
    
    /**
     * Unlike the other boolean reads, a missing key here yields true. Beep is therefore on once
     * this read runs, even though the field starts false before it.
     */
    public static void readShouldPlayBeepFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	shouldPlayBeep = prefs.getBoolean(KEY_PLAY_BEEP, true);
    }
    
    /**
     * Stores the beep flag only; shouldPlayBeep keeps its old value until it is set or read again.
     */
    public static void writeShouldPlayBeep2XML(Activity activity, boolean enableSound) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(KEY_PLAY_BEEP, enableSound);
	    editor.commit();
	}
    
    public static boolean getShouldVibrate(){
    	return shouldVibrate;
    }
    
    public static void setShouldVibrate(boolean vibrate){
    	shouldVibrate = vibrate;
    }
    
    /**
     * A missing key yields false, and this class offers no write method for vibrate, so it cannot
     * persist this flag.
     */
    public static void readShouldVibrateFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	shouldVibrate = prefs.getBoolean(KEY_VIBRATE, false);
    }
    
    public static boolean getContinuousScan(){
    	return ContinuousScan;
    }
    
    public static void setContinuousScan(boolean continues){
    	ContinuousScan = continues;
    }
    
    /**
     * A missing key yields false; as with vibrate, this class has no write counterpart for
     * continuous scan.
     */
    public static void readContinuousScanFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	ContinuousScan = prefs.getBoolean(KEY_CONTINUOUS_SCAN, false);
    }
    
    public static boolean getFlashLight(){
    	return FlashLight;
    }
    
    public static void setFlashLight(boolean light){
    	FlashLight = light;
    }
    
    public static void readFlashLightFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	FlashLight = prefs.getBoolean(KEY_FLASH_LIGHT, false);
    }
    
    /**
     * The parameter hides the static FlashLight field, so only the stored preference changes and
     * the cached flag stays as it was.
     */
    public static void writeFlashLight2XML(Activity activity, boolean FlashLight) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(KEY_FLASH_LIGHT, FlashLight);
	    editor.commit();
	}
    
    public static boolean getFrontFaceCamera(){
    	return FrontFaceCamera;
    }
    
    public static void setFrontFaceCamera(boolean front){
    	FrontFaceCamera = front;
    }
    
    /**
     * A missing key leaves the flag false, which selects the back camera by default.
     */
    public static void readFrontFaceCameraFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	FrontFaceCamera = prefs.getBoolean(KEY_FRONT_FACE_CAMERA, false);
    }
    
    public static void writeFrontFaceCamera2XML(Activity activity, boolean enableFront) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(KEY_FRONT_FACE_CAMERA, enableFront);
	    editor.commit();
	}
    
    public static boolean getUseGifPicture(){
    	return UseGifPicture;
    }
    
    public static void setUseGifPicture(boolean gif){
    	UseGifPicture = gif;
    }
    
    public static void readUseGifPictureFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	UseGifPicture = prefs.getBoolean(KEY_USE_GIF_PICTURE, false);
    }
    
    /**
     * Persists only; UseGifPicture is unchanged until setUseGifPicture or readUseGifPictureFromXML
     * runs.
     */
    public static void writeUseGifPicture2XML(Activity activity, boolean enable) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(KEY_USE_GIF_PICTURE, enable);
	    editor.commit();
	}
    
    public static boolean getNoPreview(){
    	return NoPreview;
    }
    
    public static void setNoPreview(boolean no_preview){
    	NoPreview = no_preview;
    }
    
    /**
     * A missing key yields false, and the loaded value is logged under TAG.
     */
    public static void readNoPreviewFromXML(Activity activity){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		NoPreview = prefs.getBoolean(KEY_NO_PREVIEW, false);
		Log.d(TAG, "NoPreview=" + NoPreview);
	}
    
    /**
     * As in writeFlashLight2XML, the parameter hides the static NoPreview field, so only storage
     * is updated.
     */
    public static void writeNoPreview2XML(Activity activity, boolean NoPreview) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(KEY_NO_PREVIEW, NoPreview);
	    editor.commit();
	}
    
    public static boolean getOnlyPreview(){
    	return OnlyPreview;
    }
    
    public static void setOnlyPreview(boolean only_preview){
    	OnlyPreview = only_preview;
    }
    
    /**
     * A missing key yields false; only-preview can be loaded here but has no write method in this
     * class.
     */
    public static void readOnlyPreviewFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	OnlyPreview = prefs.getBoolean(KEY_ONLY_PREVIEW, false);
    }
    
    public static boolean getShowResult(){
    	return ShowResult;
    }
    
    public static void setShowResult(boolean show_result){
    	ShowResult = show_result;
    }
    
    /**
     * ShowResult, SaveBitmapJustOnce and SaveBitmapContinuous each default to false when their key
     * is missing, and none has a write method here.
     */
    public static void readShowResultFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	ShowResult = prefs.getBoolean(KEY_SHOW_RESULT, false);
    }
    
    public static boolean getSaveBitmapJustOnce(){
    	return SaveBitmapJustOnce;
    }
    
    public static void setSaveBitmapJustOnce(boolean save_bitmap_justonce){
    	SaveBitmapJustOnce = save_bitmap_justonce;
    }
    
    public static void readSaveBitmapJustOnceFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	SaveBitmapJustOnce = prefs.getBoolean(KEY_SAVE_BITMAP_JUST_ONCE, false);
    }
    
    public static boolean getSaveBitmapContinuous(){
    	return SaveBitmapContinuous;
    }
    
    public static void setSaveBitmapContinuous(boolean save_bitmap_continus){
    	SaveBitmapContinuous = save_bitmap_continus;
    }
    
    public static void readSaveBitmapContinuousFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	SaveBitmapContinuous = prefs.getBoolean(KEY_SAVE_BITMAP_CONTINUOUS, false);
    }
    
    public static String getFrontCameraPreviewSize() {
		return FrontCameraPreviewSize;
	}

	public static void setFrontCameraPreviewSize(String front_preveiw_size) {
		FrontCameraPreviewSize = front_preveiw_size;
	}
	
	/**
	 * A missing key yields null, so getFrontCameraPreviewSize returns null until a size has been
	 * stored; the string is kept as stored, with no parsing or checking.
	 */
	public static void readFrontCameraPreviewSizeFromXML(Activity activity){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		FrontCameraPreviewSize = prefs.getString(KEY_FRONT_CAMERA_PREVIEW_SIZE, null);
	}
    
    public static String getBackCameraPreviewSize() {
		return BackCameraPreviewSize;
	}

	public static void setBackCameraPreviewSize(String back_preview_size) {
		BackCameraPreviewSize = back_preview_size;
	}
	
	/**
	 * Same as the front camera read: the value is kept as stored, with null when the key is
	 * absent.
	 */
	public static void readBackCameraPreviewSizeFromXML(Activity activity){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		BackCameraPreviewSize = prefs.getString(KEY_BACK_CAMERA_PREVIEW_SIZE, null);
	}
	
	public static String getPreviewCutSize() {
		return PreviewCutSize;
	}

	public static void setPreviewCutSize(String preview_cut_size) {
		PreviewCutSize = preview_cut_size;
	}
	
	/**
	 * A missing key gives null rather than one of the VALUE_PREVIEW_CUT_SIZE constants, so callers
	 * must pick their own fallback.
	 */
	public static void readPreviewCutSizeFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	PreviewCutSize = prefs.getString(KEY_PREVIEW_CUT_SIZE, null);
    }
	
	public static String getFocusMode() {
		return FocusMode;
	}

	public static void setFocusMode(String focus_mode) {
		FocusMode = focus_mode;
	}
	
	/**
	 * This reads under the same key writeFocusMode2XML stores under, so a write followed by this
	 * read round-trips the value into FocusMode.
	 */
	public static void readFocusModeFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	FocusMode = prefs.getString(KEY_FOCUS_MODE, null);
    }
	
	/**
	 * Passing null to putString removes the key, which a later read reports as null. The cached
	 * FocusMode is unchanged until it is set or read.
	 */
	public static void writeFocusMode2XML(Activity activity, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(KEY_FOCUS_MODE, value);
	    editor.commit();
	}
	
	public static String getExposureCompensationIndex() {
		return ExposureCompensationIndex;
	}

	public static void setExposureCompensationIndex(String exposure_compensation_index) {
		ExposureCompensationIndex = exposure_compensation_index;
	}
	
	/**
	 * The value is stored and returned as a string, not an int; no parsing happens here, and a
	 * missing key gives null.
	 */
	public static void readExposureCompensationIndexFromXML(Activity activity){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	ExposureCompensationIndex = prefs.getString(KEY_EXPOSURE_COMPENSATION, null);
    }
	
	public static boolean getScanModuleMode(){
		return ScanModuleMode;
	}
	
	public static void setScanModuleMode(boolean mode){
		ScanModuleMode = mode;
	}
	
}
