/*
 * Builds a settings screen for the scan decoder from an XML preference resource, then adjusts it
 * from two sources: the flags read through PreferencesManager and the capability lists carried in
 * the launching intent. onCreate looks up each preference by key, disables entries that do not
 * apply in the current mode, and then calls the init helpers. Those helpers fill the camera lists
 * with the intent's supported values, or with a lone NO_SUPPORT entry when the intent has none.
 * Each filled list registers this activity as its change listener, and onPreferenceChange rewrites
 * the matching summary and accepts the new value. The helpers use the fields set earlier in
 * onCreate, so they must run after the lookups.
 */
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

/**
 * Acts as the change listener for each list it fills; the shared-preference callback below has an
 * empty body.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {

    /**
     * Log tag passed to LogUtils, with each message prefixed by Util.getMethodLine().
     */
    private static final String TAG = "ScanDecoder_SettingsActivity";

    /**
     * Resource id of the preference XML, resolved by name at runtime in onCreate and read only
     * there.
     */
    private int scan_decoder_setting_preference_id;

    private CheckBoxPreference mPlay_beep;

    private CheckBoxPreference mPlay_vibrate;

    private CheckBoxPreference mContinuous_scan;

    private CheckBoxPreference mOnlyPreview;

    /**
     * Looked up only when just-once saving is on, so otherwise it stays null.
     */
    private CheckBoxPreference mSaveBitmapContinuous;

    /**
     * Looked up only when continuous saving is on, so otherwise it stays null.
     */
    private CheckBoxPreference mSaveBitmapJustOnce;

    /**
     * Its choices come from the intent extra SUPPORT_PREVIEW_CUT_SIZES, not from fixed values.
     */
    private ListPreference mPreviewCutSizePreference;

    /**
     * Filled from the intent only when the front camera is selected; otherwise it is disabled and
     * left with whatever the XML defines.
     */
    private ListPreference mFrontCameraPreViewSizePreference;

    /**
     * Filled from the intent only when the back camera is selected; otherwise it is disabled and
     * left unfilled.
     */
    private ListPreference mBackCameraPreViewSizePreference;

    private CheckBoxPreference mFrontFaceCamera;

    private CheckBoxPreference mFlashLight;

    private ListPreference mFocusModesPreference;

    private ListPreference mExposureCompensationPreference;

    /**
     * Gain, zoom, colour effect, scene mode, white balance and anti-banding lists are always
     * disabled in onCreate and are never filled or given a listener here.
     */
    private ListPreference mGainPreference;

    private ListPreference mZoomPreference;

    private ListPreference mColorEffectPreference;

    private ListPreference mSceneModePreference;

    private ListPreference mWhiteBalancePreference;

    private ListPreference mAntiBandingPreference;

    /**
     * Entries and entry values are the same array, so the stored value equals the shown text; for
     * example, an extra of {"A","B"} with current "B" preselects B and shows "current:B".
     */
    private void initPreviewCutSize() {
        // Supported values come from the launching intent; without them the list shows "NO Support"
        CharSequence[] supportPreviewCutSizes = getIntent().getCharSequenceArrayExtra(PreferencesManager.SUPPORT_PREVIEW_CUT_SIZES);
        // If this extra is absent the value is null, and the summary then reads "current:null".
        String defaultPreviewCutSize = getIntent().getStringExtra(PreferencesManager.CURRENT_PREVIEW_CUT_SIZE);
        if (supportPreviewCutSizes != null) {
            mPreviewCutSizePreference.setEntries(supportPreviewCutSizes);
            mPreviewCutSizePreference.setEntryValues(supportPreviewCutSizes);
            // ListPreference.setValue also persists the string, so opening the screen overwrites
            // the stored value with the intent's current value.
            mPreviewCutSizePreference.setValue(defaultPreviewCutSize);
            mPreviewCutSizePreference.setSummary("current:" + defaultPreviewCutSize);
            // Without this listener, a new pick would not update the summary through
            // onPreferenceChange.
            mPreviewCutSizePreference.setOnPreferenceChangeListener(this);
        } else {
            // A single NO_SUPPORT entry keeps the dialog non-empty, and NO_SUPPORT is what gets
            // written for this key.
            CharSequence[] noSupport = { PreferencesManager.NO_SUPPORT };
            mPreviewCutSizePreference.setEntries(noSupport);
            mPreviewCutSizePreference.setEntryValues(noSupport);
            mPreviewCutSizePreference.setValue(PreferencesManager.NO_SUPPORT);
            mPreviewCutSizePreference.setSummary(PreferencesManager.NO_SUPPORT);
            mPreviewCutSizePreference.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Same fill-or-NO_SUPPORT pattern as initPreviewCutSize, for the front camera, with the best
     * size added to the summary; default D and best B give "current:D,best:B".
     */
    private void initFrontCameraPreviewSize() {
        CharSequence[] supportPreviewSizes = getIntent().getCharSequenceArrayExtra(PreferencesManager.FRONT_CAMERA_SUPPORT_PREVIEW_SIZES);
        String defaultPreviewSize = getIntent().getStringExtra(PreferencesManager.FRONT_CAMERA_DEFAULT_PREVIEW_SIZES);
        String bestPreviewSize = getIntent().getStringExtra(PreferencesManager.FRONT_CAMERA_BEST_PREVIEW_SIZES);
        if (supportPreviewSizes != null) {
            mFrontCameraPreViewSizePreference.setEntries(supportPreviewSizes);
            mFrontCameraPreViewSizePreference.setEntryValues(supportPreviewSizes);
            mFrontCameraPreViewSizePreference.setValue(defaultPreviewSize);
            // After a user pick, onPreferenceChange replaces this whole text with the bare value,
            // so the best size stops showing.
            mFrontCameraPreViewSizePreference.setSummary("current:" + defaultPreviewSize + ",best:" + bestPreviewSize);
            mFrontCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
        } else {
            CharSequence[] noSupport = { PreferencesManager.NO_SUPPORT };
            mFrontCameraPreViewSizePreference.setEntries(noSupport);
            mFrontCameraPreViewSizePreference.setEntryValues(noSupport);
            mFrontCameraPreViewSizePreference.setValue(PreferencesManager.NO_SUPPORT);
            mFrontCameraPreViewSizePreference.setSummary(PreferencesManager.NO_SUPPORT);
            mFrontCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Mirror of initFrontCameraPreviewSize using the back camera extras; onCreate calls it only
     * when the back camera is active.
     */
    private void initBackCameraPreviewSize() {
        CharSequence[] supportPreviewSizes = getIntent().getCharSequenceArrayExtra(PreferencesManager.BACK_CAMERA_SUPPORT_PREVIEW_SIZES);
        String defaultPreviewSize = getIntent().getStringExtra(PreferencesManager.BACK_CAMERA_DEFAULT_PREVIEW_SIZES);
        String bestPreviewSize = getIntent().getStringExtra(PreferencesManager.BACK_CAMERA_BEST_PREVIEW_SIZES);
        if (supportPreviewSizes != null) {
            mBackCameraPreViewSizePreference.setEntries(supportPreviewSizes);
            mBackCameraPreViewSizePreference.setEntryValues(supportPreviewSizes);
            mBackCameraPreViewSizePreference.setValue(defaultPreviewSize);
            mBackCameraPreViewSizePreference.setSummary("current:" + defaultPreviewSize + ",best:" + bestPreviewSize);
            mBackCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
        } else {
            CharSequence[] noSupport = { PreferencesManager.NO_SUPPORT };
            mBackCameraPreViewSizePreference.setEntries(noSupport);
            mBackCameraPreViewSizePreference.setEntryValues(noSupport);
            mBackCameraPreViewSizePreference.setValue(PreferencesManager.NO_SUPPORT);
            mBackCameraPreViewSizePreference.setSummary(PreferencesManager.NO_SUPPORT);
            mBackCameraPreViewSizePreference.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Same fill-or-NO_SUPPORT pattern for focus modes; it must run after mFocusModesPreference is
     * looked up, or the first setter throws NullPointerException.
     */
    private void initFocusMode() {
        CharSequence[] supportFocusModes = getIntent().getCharSequenceArrayExtra(PreferencesManager.SUPPORT_FOCUS_MODES);
        String currentFocusMode = getIntent().getStringExtra(PreferencesManager.CURRENT_FOCUS_MODE);
        if (supportFocusModes != null) {
            mFocusModesPreference.setEntries(supportFocusModes);
            mFocusModesPreference.setEntryValues(supportFocusModes);
            mFocusModesPreference.setValue(currentFocusMode);
            mFocusModesPreference.setSummary("current:" + currentFocusMode);
            mFocusModesPreference.setOnPreferenceChangeListener(this);
        } else {
            CharSequence[] noSupport = { PreferencesManager.NO_SUPPORT };
            mFocusModesPreference.setEntries(noSupport);
            mFocusModesPreference.setEntryValues(noSupport);
            mFocusModesPreference.setValue(PreferencesManager.NO_SUPPORT);
            mFocusModesPreference.setSummary(PreferencesManager.NO_SUPPORT);
            mFocusModesPreference.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Exposure compensation indexes are handled as strings from end to end; nothing here parses
     * them as numbers.
     */
    private void initExposureCompensationIndexs() {
        CharSequence[] supportExposureCompensationIndexs = getIntent().getCharSequenceArrayExtra(PreferencesManager.SUPPORT_EXPOSURE_COMPENSATION_INDEXS);
        String currentExposureCompensationIndex = getIntent().getStringExtra(PreferencesManager.CURRENT_EXPOSURE_COMPENSATION_INDEX);
        if (supportExposureCompensationIndexs != null) {
            mExposureCompensationPreference.setEntries(supportExposureCompensationIndexs);
            mExposureCompensationPreference.setEntryValues(supportExposureCompensationIndexs);
            mExposureCompensationPreference.setValue(currentExposureCompensationIndex);
            mExposureCompensationPreference.setSummary("current:" + currentExposureCompensationIndex);
            mExposureCompensationPreference.setOnPreferenceChangeListener(this);
        } else {
            CharSequence[] noSupport = { PreferencesManager.NO_SUPPORT };
            mExposureCompensationPreference.setEntries(noSupport);
            mExposureCompensationPreference.setEntryValues(noSupport);
            mExposureCompensationPreference.setValue(PreferencesManager.NO_SUPPORT);
            mExposureCompensationPreference.setSummary(PreferencesManager.NO_SUPPORT);
            mExposureCompensationPreference.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * addPreferencesFromResource and getPreferenceScreen are deprecated on PreferenceActivity,
     * hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call has to come before any preference work, as Activity requires.
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG, Util.getMethodLine() + "begin");
        // The id is obtained by passing the application context, the type "xml" and this name to
        // GlobalState.getResId.
        scan_decoder_setting_preference_id = GlobalState.getResId(this.getApplicationContext(), "xml", "scan_decoder_setting_preference");
        // Must precede every findPreference call; each key looked up below has to exist in this
        // resource, since a missing key returns null and later use of that field would throw.
        addPreferencesFromResource(scan_decoder_setting_preference_id);
        PreferenceScreen prefs = getPreferenceScreen();
        // Decode-related options are disabled while in preview-only mode
        mPlay_beep = (CheckBoxPreference) prefs.findPreference(PreferencesManager.KEY_PLAY_BEEP);
        // getOnlyPreview is queried afresh for each preference rather than cached in a local.
        if (PreferencesManager.getOnlyPreview()) {
            mPlay_beep.setEnabled(false);
        }
        mPlay_vibrate = (CheckBoxPreference) prefs.findPreference(PreferencesManager.KEY_VIBRATE);
        if (PreferencesManager.getOnlyPreview()) {
            mPlay_vibrate.setEnabled(false);
        }
        mContinuous_scan = (CheckBoxPreference) prefs.findPreference(PreferencesManager.KEY_CONTINUOUS_SCAN);
        if (PreferencesManager.getOnlyPreview()) {
            mContinuous_scan.setEnabled(false);
        }
        mOnlyPreview = (CheckBoxPreference) prefs.findPreference(PreferencesManager.KEY_ONLY_PREVIEW);
        // Preview-only cannot be chosen while no-preview is on.
        if (PreferencesManager.getNoPreview()) {
            mOnlyPreview.setEnabled(false);
        }
        // The two bitmap-saving modes exclude each other
        if (PreferencesManager.getSaveBitmapContinuous()) {
            // The lookup sits inside the condition, which is why this field can remain null.
            mSaveBitmapJustOnce = (CheckBoxPreference) prefs.findPreference(PreferencesManager.KEY_SAVE_BITMAP_JUST_ONCE);
            mSaveBitmapJustOnce.setEnabled(false);
        }
        if (PreferencesManager.getSaveBitmapJustOnce()) {
            mSaveBitmapContinuous = (CheckBoxPreference) prefs.findPreference(PreferencesManager.KEY_SAVE_BITMAP_CONTINUOUS);
            mSaveBitmapContinuous.setEnabled(false);
        }
        mFrontCameraPreViewSizePreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_FRONT_CAMERA_PREVIEW_SIZE);
        mBackCameraPreViewSizePreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_BACK_CAMERA_PREVIEW_SIZE);
        mPreviewCutSizePreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_PREVIEW_CUT_SIZE);
        // The list is disabled in preview-only mode but is still filled by initPreviewCutSize
        // below, so its summary still shows the intent's value.
        if (PreferencesManager.getOnlyPreview()) {
            mPreviewCutSizePreference.setEnabled(false);
        }
        mFocusModesPreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_FOCUS_MODE);
        if (PreferencesManager.getOnlyPreview()) {
            mFocusModesPreference.setEnabled(false);
        }
        mExposureCompensationPreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_EXPOSURE_COMPENSATION);
        if (PreferencesManager.getOnlyPreview()) {
            mExposureCompensationPreference.setEnabled(false);
        }
        mGainPreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_GAIN);
        // Disabled unconditionally, regardless of any mode flag.
        mGainPreference.setEnabled(false);
        mZoomPreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_ZOOM);
        mZoomPreference.setEnabled(false);
        mColorEffectPreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_COLOR_EFFECT);
        mColorEffectPreference.setEnabled(false);
        mSceneModePreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_SCENE_MODE);
        mSceneModePreference.setEnabled(false);
        mWhiteBalancePreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_WHITE_BALANCE);
        mWhiteBalancePreference.setEnabled(false);
        mAntiBandingPreference = (ListPreference) prefs.findPreference(PreferencesManager.KEY_ANTI_BANDING);
        mAntiBandingPreference.setEnabled(false);
        // Only the preview size list of the active camera is editable
        if (!PreferencesManager.getFrontFaceCamera()) {
            // The disabled front list is neither filled nor given a listener.
            mFrontCameraPreViewSizePreference.setEnabled(false);
            initBackCameraPreviewSize();
        }
        // Tested again rather than using else; when both calls agree, exactly one camera list is
        // filled.
        if (PreferencesManager.getFrontFaceCamera()) {
            mBackCameraPreViewSizePreference.setEnabled(false);
            initFrontCameraPreviewSize();
        }
        // These three run in every mode, after all the lookups above.
        initPreviewCutSize();
        initFocusMode();
        initExposureCompensationIndexs();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Called before the new value is stored; ListPreference passes its entry value as a String,
     * which the casts rely on.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Show the newly chosen value as the summary of the changed list
        if (PreferencesManager.KEY_FRONT_CAMERA_PREVIEW_SIZE.equals(preference.getKey())) {
            mFrontCameraPreViewSizePreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_BACK_CAMERA_PREVIEW_SIZE.equals(preference.getKey())) {
            mBackCameraPreViewSizePreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_PREVIEW_CUT_SIZE.equals(preference.getKey())) {
            mPreviewCutSizePreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_FOCUS_MODE.equals(preference.getKey())) {
            mFocusModesPreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_EXPOSURE_COMPENSATION.equals(preference.getKey())) {
            mExposureCompensationPreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_GAIN.equals(preference.getKey())) {
            mGainPreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_ZOOM.equals(preference.getKey())) {
            mZoomPreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_COLOR_EFFECT.equals(preference.getKey())) {
            mColorEffectPreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_SCENE_MODE.equals(preference.getKey())) {
            mSceneModePreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_WHITE_BALANCE.equals(preference.getKey())) {
            mWhiteBalancePreference.setSummary((String) newValue);
        }
        if (PreferencesManager.KEY_ANTI_BANDING.equals(preference.getKey())) {
            mAntiBandingPreference.setSummary((String) newValue);
        }
        // Returning true lets the preference persist newValue; returning false would keep the old
        // value while the summary above already shows the new one.
        return true;
    }
}
