/*
 * Follows the path from a calling activity to the decoder's settings screen and back. ScanDecoder
 * is created with the back camera. startScanDecode is called with PAR_DEVELOP_TEST set to "1", and
 * the intent it starts for a result is used to build CaptureActivity. The test opens that screen's
 * options menu, picks the settings item, builds SettingsActivity from the started intent and
 * toggles the continuous_scan checkbox. After returning to the capture screen, PreferencesManager
 * must report the change. The decoder field is assigned inside the test and released in teardown
 * through Destroy.
 */
package com.landicorp.android.scan.scanDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import standin.scandecoder.DecoderLicence;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private ScanDecoder decoder;

    @Before
    public void grantTheDecoderLicence() {
        DecoderLicence.setGranted(true);
    }

    @After
    public void tearDown() {
        decoder.Destroy();
    }

    @Test
    public void opensFromTheScanScreenInTestModeAndKeepsAChange() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        decoder = new ScanDecoder(caller);
        // Create is expected to return 0 here, so the decoder is usable before a scan is started.
        assertEquals(0, decoder.Create(ScanDecoder.CAMERA_ID_BACK, null));
        Map<String, String> par = new HashMap<String, String>();
        par.put("PAR_DEVELOP_TEST", "1");
        decoder.startScanDecode(caller, par);
        Intent scan = shadowOf(caller).getNextStartedActivityForResult().intent;
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup();

        // The menu item id is looked up by resource name at runtime; getIdentifier gives 0 when no
        // such id exists, and the assertion below would then fail.
        int menuSettings = caller.getResources().getIdentifier("menu_settings", "id", caller.getPackageName());
        capture.get().openOptionsMenu();
        // Idling the main looper runs work queued by openOptionsMenu before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(capture.get()).getOptionsMenu().findItem(menuSettings));
        shadowOf(capture.get()).clickMenuItem(menuSettings);
        Intent settingsIntent = shadowOf(capture.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // Pausing here and resuming at the end reproduces leaving the capture screen for settings
        // and coming back to it.
        capture.pause();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        CheckBoxPreference continuous = (CheckBoxPreference) settings.getPreferenceScreen().findPreference("continuous_scan");
        ListAdapter rows = settings.getListView().getAdapter();
        // The preference's row position is not fixed, so the adapter is searched by identity. The
        // row is clicked through the ListView so the checkbox toggles as a user tap would, rather
        // than through setChecked.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == (Preference) continuous) {
                settings.getListView().performItemClick(null, i, rows.getItemId(i));
            }
        }
        assertTrue(continuous.isChecked());
        // Finishing settings before resuming capture keeps the same order as a user pressing back.
        settings.finish();

        capture.resume();
        assertTrue(PreferencesManager.getContinuousScan());
    }
}
