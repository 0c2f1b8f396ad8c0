/*
 * Checks that TextActivity starts the scan screen with request code 1001 and returns its outcome
 * as result code 1 with a number extra. scan builds TextActivity and takes the intent it started.
 * It then either runs the camera over a QR picture through ScanCamera.scan, or opens the scan
 * screen and presses back. Finally it feeds the scan screen's result code and intent back into
 * TextActivity. The decoder licence is granted before each test, and tearDown clears the camera
 * property and destroys the activity.
 */
package com.jx.check;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.landicorp.android.scan.ScanCamera;
import com.landicorp.android.scan.scanDecoder.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.scandecoder.DecoderLicence;

@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {
    private ActivityController<TextActivity> text;

    /** Opens TextActivity, which opens the scan screen; hands the scan screen's result back to it. */
    private String scan(boolean pressBack) throws Exception {
        text = Robolectric.buildActivity(TextActivity.class).setup();
        ShadowActivity.IntentForResult started = shadowOf(text.get()).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        CaptureActivity capture = pressBack
                ? Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get() : ScanCamera.scan(started.intent);
        if (pressBack) {
            capture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        shadowOf(text.get()).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The result code is 1 in both the decoded and the cancelled case; only the number extra
        // differs, and it is empty on cancel.
        assertEquals(1, shadowOf(text.get()).getResultCode());
        return shadowOf(text.get()).getResultIntent().getStringExtra("number");
    }

    @Before
    public void grantTheDecoderLicence() {
        DecoderLicence.setGranted(true);
    }

    @After
    public void tearDown() {
        // Clearing the property keeps one test's picture out of the next test's camera.
        System.clearProperty("stub.camera");
        text.destroy();
    }

    @Test
    public void returnsTheScannedCodeAsNumber() throws Exception {
        System.setProperty("stub.camera", ScanCamera.qrPicture("E-TICKET 8812").getPath());
        assertEquals("E-TICKET 8812", scan(false));
    }

    @Test
    public void returnsNoNumberWhenTheScanIsCancelled() throws Exception {
        assertEquals("", scan(true));
    }
}
