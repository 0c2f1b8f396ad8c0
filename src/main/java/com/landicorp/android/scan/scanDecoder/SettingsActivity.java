package com.landicorp.android.scan.scanDecoder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {

    private static final String TAG = "ScanDecoder_SettingsActivity";

    private int scan_decoder_setting_preference_id;

    private CheckBoxPreference mPlay_beep;

    private CheckBoxPreference mPlay_vibrate;

    private CheckBoxPreference mContinuous_scan;

    private CheckBoxPreference mOnlyPreview;

    private CheckBoxPreference mSaveBitmapContinuous;

    private CheckBoxPreference mSaveBitmapJustOnce;

    private ListPreference mPreviewCutSizePreference;

    private ListPreference mFrontCameraPreViewSizePreference;

    private ListPreference mBackCameraPreViewSizePreference;

    private CheckBoxPreference mFrontFaceCamera;

    private CheckBoxPreference mFlashLight;

    private ListPreference mFocusModesPreference;

    private ListPreference mExposureCompensationPreference;

    private ListPreference mGainPreference;

    private ListPreference mZoomPreference;

    private ListPreference mColorEffectPreference;

    private ListPreference mSceneModePreference;

    private ListPreference mWhiteBalancePreference;

    private ListPreference mAntiBandingPreference;

    private void initPreviewCutSize() {
        // Supported values come from the launching intent; without them the list shows "NO Support"
        CharSequence[] supportPreviewCutSizes = getIntent().getCharSequenceArrayExtra("support_preview_cut_size");
        String defaultPreviewCutSize = getIntent().getStringExtra("current_preview_cut_size");
        if (supportPreviewCutSizes != null) {
            mPreviewCutSizePreference.setEntries(supportPreviewCutSizes);
            mPreviewCutSizePreference.setEntryValues(supportPreviewCutSizes);
            // If the current value is missing or is not among the supported entries, the list
            // simply shows no selection; the summary would then read "current:null".
            mPreviewCutSizePreference.setValue(defaultPreviewCutSize);
            mPreviewCutSizePreference.setSummary("current:" + defaultPreviewCutSize);
            mPreviewCutSizePreference.setOnPreferenceChangeListener(this);
        } else {
            // The placeholder is stored as the preference's value, so "NO Support" can end up
            // persisted in shared preferences under this key.
            CharSequence[] noSupport = { "NO Support" };
            mPreviewCutSizePreference.setEntries(noSupport);
            mPreviewCutSizePreference.setEntryValues(noSupport);
            mPreviewCutSizePreference.setValue("NO Support");
            mPreviewCutSizePreference.setSummary("NO Support");
            mPreviewCutSizePreference.setOnPreferenceChangeListener(this);
        }
    }

    private void initFrontCameraPreviewSize() {
        CharSequence[] supportPreviewSizes = getIntent().getCharSequenceArrayExtra("front_camera_support_preview_sizes");
        String defaultPreviewSize = getIntent().getStringExtra("front_camera_default_preview_size");
        // The best size only appears in the summary text and is never offered as a selection by
        // itself.
        String bestPreviewSize = getIntent().getStringExtra("front_camera_best_preview_size");
        if (supportPreviewSizes != null) {
            mFrontCameraPreViewSizePreference.setEntries(supportPreviewSizes);
            mFrontCameraPreViewSizePreference.setEntryValues(supportPreviewSizes);
            mFrontCameraPreViewSizePreference.setValue(defaultPreviewSize);
            mFrontCameraPreViewSizePreference.setSummary("current:" + defaultPreviewSize + ",best:" + bestPreviewSize);
            mFrontCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
        } else {
            CharSequence[] noSupport = { "NO Support" };
            mFrontCameraPreViewSizePreference.setEntries(noSupport);
            mFrontCameraPreViewSizePreference.setEntryValues(noSupport);
            mFrontCameraPreViewSizePreference.setValue("NO Support");
            mFrontCameraPreViewSizePreference.setSummary("NO Support");
            mFrontCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
        }
    }

    private void initBackCameraPreviewSize() {
        CharSequence[] supportPreviewSizes = getIntent().getCharSequenceArrayExtra("back_camera_support_preview_sizes");
        String defaultPreviewSize = getIntent().getStringExtra("back_camera_default_preview_size");
        String bestPreviewSize = getIntent().getStringExtra("back_camera_best_preview_size");
        if (supportPreviewSizes != null) {
            mBackCameraPreViewSizePreference.setEntries(supportPreviewSizes);
            mBackCameraPreViewSizePreference.setEntryValues(supportPreviewSizes);
            mBackCameraPreViewSizePreference.setValue(defaultPreviewSize);
            mBackCameraPreViewSizePreference.setSummary("current:" + defaultPreviewSize + ",best:" + bestPreviewSize);
            mBackCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
        } else {
            CharSequence[] noSupport = { "NO Support" };
            mBackCameraPreViewSizePreference.setEntries(noSupport);
            mBackCameraPreViewSizePreference.setEntryValues(noSupport);
            mBackCameraPreViewSizePreference.setValue("NO Support");
            mBackCameraPreViewSizePreference.setSummary("NO Support");
            mBackCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
        }
    }

    private void initFocusMode() {
        CharSequence[] supportFocusModes = getIntent().getCharSequenceArrayExtra("support_focus_modes");
        String currentFocusMode = getIntent().getStringExtra("current_focus_mode");
        if (supportFocusModes != null) {
            mFocusModesPreference.setEntries(supportFocusModes);
            mFocusModesPreference.setEntryValues(supportFocusModes);
            mFocusModesPreference.setValue(currentFocusMode);
            mFocusModesPreference.setSummary("current:" + currentFocusMode);
            mFocusModesPreference.setOnPreferenceChangeListener(this);
        } else {
            CharSequence[] noSupport = { "NO Support" };
            mFocusModesPreference.setEntries(noSupport);
            mFocusModesPreference.setEntryValues(noSupport);
            mFocusModesPreference.setValue("NO Support");
            mFocusModesPreference.setSummary("NO Support");
            mFocusModesPreference.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Exposure compensation indexes arrive as strings, for example "-2" through "2", and are
     * stored in that form.
     */
    private void initExposureCompensationIndexs() {
        CharSequence[] supportExposureCompensationIndexs = getIntent().getCharSequenceArrayExtra("support_ExposureCompensationIndexs");
        String currentExposureCompensationIndex = getIntent().getStringExtra("current_ExposureCompensationIndex");
        if (supportExposureCompensationIndexs != null) {
            mExposureCompensationPreference.setEntries(supportExposureCompensationIndexs);
            mExposureCompensationPreference.setEntryValues(supportExposureCompensationIndexs);
            mExposureCompensationPreference.setValue(currentExposureCompensationIndex);
            mExposureCompensationPreference.setSummary("current:" + currentExposureCompensationIndex);
            mExposureCompensationPreference.setOnPreferenceChangeListener(this);
        } else {
            CharSequence[] noSupport = { "NO Support" };
            mExposureCompensationPreference.setEntries(noSupport);
            mExposureCompensationPreference.setEntryValues(noSupport);
            mExposureCompensationPreference.setValue("NO Support");
            mExposureCompensationPreference.setSummary("NO Support");
            mExposureCompensationPreference.setOnPreferenceChangeListener(this);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG, Util.getMethodLine() + "begin");
        // The preference XML is resolved by name at runtime instead of through R, so the resource
        // named scan_decoder_setting_preference must exist in the application package or the id
        // lookup fails before the screen is built.
        scan_decoder_setting_preference_id = GlobalState.getResId(this.getApplicationContext(), "xml", "scan_decoder_setting_preference");
        addPreferencesFromResource(scan_decoder_setting_preference_id);
        // Every findPreference result below is cast and used without a null check, so each key
        // must be present in that XML with the matching preference type.
        PreferenceScreen prefs = getPreferenceScreen();
        // Decode-related options are disabled while in preview-only mode
        mPlay_beep = (CheckBoxPreference) prefs.findPreference("play_beep");
        // Preview-only mode disables beep, vibrate, continuous scan, cut size, focus mode and
        // exposure compensation; the flag is read again before each one.
        if (PreferencesManager.getOnlyPreview()) {
            mPlay_beep.setEnabled(false);
        }
        mPlay_vibrate = (CheckBoxPreference) prefs.findPreference("play_vibrate");
        if (PreferencesManager.getOnlyPreview()) {
            mPlay_vibrate.setEnabled(false);
        }
        mContinuous_scan = (CheckBoxPreference) prefs.findPreference("continuous_scan");
        if (PreferencesManager.getOnlyPreview()) {
            mContinuous_scan.setEnabled(false);
        }
        mOnlyPreview = (CheckBoxPreference) prefs.findPreference("onlyPreview");
        // In no-preview mode the preview-only option itself cannot be turned on.
        if (PreferencesManager.getNoPreview()) {
            mOnlyPreview.setEnabled(false);
        }
        // The two bitmap-saving modes exclude each other
        if (PreferencesManager.getSaveBitmapContinuous()) {
            // mSaveBitmapJustOnce is looked up only in this branch, so it stays null whenever
            // continuous saving is off; any later use of the field needs its own lookup or a null
            // check.
            mSaveBitmapJustOnce = (CheckBoxPreference) prefs.findPreference("saveBitmapJustOnce");
            mSaveBitmapJustOnce.setEnabled(false);
        }
        if (PreferencesManager.getSaveBitmapJustOnce()) {
            // Likewise mSaveBitmapContinuous is only assigned when save-just-once is on and stays
            // null otherwise.
            mSaveBitmapContinuous = (CheckBoxPreference) prefs.findPreference("saveBitmapContinuous");
            mSaveBitmapContinuous.setEnabled(false);
        }
        mFrontCameraPreViewSizePreference = (ListPreference) prefs.findPreference("frontCamera_preview_size");
        mBackCameraPreViewSizePreference = (ListPreference) prefs.findPreference("BackCamera_preview_size");
        mPreviewCutSizePreference = (ListPreference) prefs.findPreference("preview_cut_size");
        if (PreferencesManager.getOnlyPreview()) {
            mPreviewCutSizePreference.setEnabled(false);
        }
        mFocusModesPreference = (ListPreference) prefs.findPreference("focusMode");
        if (PreferencesManager.getOnlyPreview()) {
            mFocusModesPreference.setEnabled(false);
        }
        mExposureCompensationPreference = (ListPreference) prefs.findPreference("exposureCompensation");
        if (PreferencesManager.getOnlyPreview()) {
            mExposureCompensationPreference.setEnabled(false);
        }
        // Gain, zoom, color effect, scene mode, white balance and anti-banding are always disabled
        // here and never filled from the intent, so their handlers in onPreferenceChange only run
        // if something else enables them.
        mGainPreference = (ListPreference) prefs.findPreference("gain");
        mGainPreference.setEnabled(false);
        mZoomPreference = (ListPreference) prefs.findPreference("zoom");
        mZoomPreference.setEnabled(false);
        mColorEffectPreference = (ListPreference) prefs.findPreference("colorEffect");
        mColorEffectPreference.setEnabled(false);
        mSceneModePreference = (ListPreference) prefs.findPreference("sceneMode");
        mSceneModePreference.setEnabled(false);
        mWhiteBalancePreference = (ListPreference) prefs.findPreference("whiteBalance");
        mWhiteBalancePreference.setEnabled(false);
        mAntiBandingPreference = (ListPreference) prefs.findPreference("antiBanding");
        mAntiBandingPreference.setEnabled(false);
        // Only the preview size list of the active camera is editable
        if (!PreferencesManager.getFrontFaceCamera()) {
            mFrontCameraPreViewSizePreference.setEnabled(false);
            initBackCameraPreviewSize();
        }
        // The flag is read a second time rather than using an else, so both branches depend on
        // getFrontFaceCamera returning the same value on consecutive calls.
        if (PreferencesManager.getFrontFaceCamera()) {
            mBackCameraPreViewSizePreference.setEnabled(false);
            initFrontCameraPreviewSize();
        }
        // These three run after the enable/disable checks above; they fill entries and set the
        // listener, but they do not change the enabled state.
        initPreviewCutSize();
        initFocusMode();
        initExposureCompensationIndexs();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Show the newly chosen value as the summary of the changed list
        if ("frontCamera_preview_size".equals(preference.getKey())) {
            mFrontCameraPreViewSizePreference.setSummary((String) newValue);
        }
        if ("BackCamera_preview_size".equals(preference.getKey())) {
            mBackCameraPreViewSizePreference.setSummary((String) newValue);
        }
        if ("preview_cut_size".equals(preference.getKey())) {
            mPreviewCutSizePreference.setSummary((String) newValue);
        }
        if ("focusMode".equals(preference.getKey())) {
            mFocusModesPreference.setSummary((String) newValue);
        }
        if ("exposureCompensation".equals(preference.getKey())) {
            mExposureCompensationPreference.setSummary((String) newValue);
        }
        if ("gain".equals(preference.getKey())) {
            mGainPreference.setSummary((String) newValue);
        }
        if ("zoom".equals(preference.getKey())) {
            mZoomPreference.setSummary((String) newValue);
        }
        if ("colorEffect".equals(preference.getKey())) {
            mColorEffectPreference.setSummary((String) newValue);
        }
        if ("sceneMode".equals(preference.getKey())) {
            mSceneModePreference.setSummary((String) newValue);
        }
        if ("whiteBalance".equals(preference.getKey())) {
            mWhiteBalancePreference.setSummary((String) newValue);
        }
        if ("antiBanding".equals(preference.getKey())) {
            mAntiBandingPreference.setSummary((String) newValue);
        }
        return true;
    }
}
