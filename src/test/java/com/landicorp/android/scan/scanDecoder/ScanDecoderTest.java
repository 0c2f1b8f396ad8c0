/*
 * Exercises ScanDecoder from a plain caller activity. Create runs with the back camera and
 * startScanDecode with a parameter map; ScanCamera.scan then runs the started CaptureActivity
 * until it finishes. The callback appends each onResult, onTimeout and onCancel to heard, so a
 * test asserts the exact sequence of calls as well as the scan screen's result code and extra. The
 * tests cover a decoded QR code, saving the image in test mode, refusal without the decoder
 * licence, and a timeout with no code in view.
 */
package com.landicorp.android.scan.scanDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.landicorp.android.scan.ScanCamera;
import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.decode.DecodeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.scandecoder.DecoderLicence;

@RunWith(RobolectricTestRunner.class)
public class ScanDecoderTest {
    /**
     * Entries appear in call order, so a result followed by a cancel would show up as two entries.
     */
    private final List<String> heard = new ArrayList<>();
    private final ScanDecoder.ResultCallback callback = new ScanDecoder.ResultCallback() {
        public void onResult(String data) { heard.add("result " + data); }
        public void onTimeout() { heard.add("timeout"); }
        public void onCancel() { heard.add("cancel"); }
    };
    private ScanDecoder decoder;

    /**
     * ScanCamera.scan feeds frames for at most 150 rounds of 20 ms, about 3 s. A screen that never
     * finishes therefore comes back unfinished rather than hanging the test.
     */
    private CaptureActivity scan(Map<String, String> par) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        decoder = new ScanDecoder(caller);
        assertEquals(0, decoder.Create(ScanDecoder.CAMERA_ID_BACK, callback));
        assertEquals(0, decoder.startScanDecode(caller, par));
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        return ScanCamera.scan(started);
    }

    @Before
    public void grantTheDecoderLicence() {
        DecoderLicence.setGranted(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.camera");
        // Every test sets decoder, either through scan or directly, so Destroy always has an
        // instance to release.
        decoder.Destroy();
    }

    @Test
    public void returnsTheCodeInFrontOfTheCamera() throws Exception {
        System.setProperty("stub.camera", ScanCamera.qrPicture("T20261231-0042").getPath());
        CaptureActivity capture = scan(new HashMap<String, String>());
        assertEquals("[result T20261231-0042]", heard.toString());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("T20261231-0042", shadowOf(capture).getResultIntent().getStringExtra(CaptureActivity.RESULT_CODE_SCAN_DECODE_TEXT));
    }

    @Test
    public void savingTheDecodedImageTwiceInTestModeSavesItOnce() throws Exception {
        // Both test-mode flags go into the default preferences before the scan screen is built, so
        // it reads them at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PreferencesManager.KEY_TEST_MODE, true)
                .putBoolean(PreferencesManager.KEY_SAVE_BITMAP_JUST_ONCE, true).commit();
        System.setProperty("stub.camera", ScanCamera.qrPicture("T20261231-0042").getPath());
        CaptureActivity capture = scan(new HashMap<String, String>());
        View save = capture.findViewById(capture.getResources().getIdentifier("btnSaveIMG", "id", capture.getPackageName()));
        save.performClick();
        Thread.sleep(10); // the saved file is named by the time in ms
        save.performClick();
        // Two clicks, 10 ms apart so that their names would differ, leave a single file in
        // ScanDecoder: the second save is skipped.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "ScanDecoder").list().length);
    }

    @Test
    public void refusesWithoutTheDecoderLicence() {
        // Without the licence, Create returns 4, the camera manager opens no camera, and engine
        // init returns 3.
        DecoderLicence.setGranted(false);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        decoder = new ScanDecoder(caller);
        assertEquals(4, decoder.Create(ScanDecoder.CAMERA_ID_BACK, callback));
        CameraManager.init(caller);
        assertNull(CameraManager.get().getCamera());
        assertEquals(3, DecodeEngine.getInstance().init());
    }

    @Test
    public void timesOutWithNoCodeInView() throws Exception {
        Map<String, String> par = new HashMap<String, String>();
        // A 500 ms timeout ends the scan well before ScanCamera's 3 s limit. With stub.camera
        // unset, no code is in view.
        par.put(ScanDecoder.PAR_SCAN_TIMEOUT, "500");
        CaptureActivity capture = scan(par);
        // A timeout produces only the timeout call, and the scan screen ends with RESULT_CANCELED.
        assertEquals("[timeout]", heard.toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }
}
