/*
 * Runs ScanModule under Robolectric with a camera set up through ShadowCamera. The first test
 * registers a front-facing camera and points the "stub.camera" system property at a QR picture. It
 * then initialises the module with a callback that collects decoded strings, starts scanning, and
 * checks the text and the reported code type. The second test registers no camera and expects init
 * to return 3. Each test grants the decoder licence first; teardown clears the property, exits the
 * module and removes the camera info so nothing carries into the next test.
 */
package com.landicorp.android.scan.scanDecoder;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import com.landicorp.android.scan.ScanCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.scandecoder.DecoderLicence;

@RunWith(RobolectricTestRunner.class)
public class ScanModuleTest {
    private final ScanModule module = new ScanModule();
    private final List<String> results = new ArrayList<>();

    @Before
    public void grantTheDecoderLicence() {
        DecoderLicence.setGranted(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.camera");
        module.exit();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void scansWithTheFrontCameraWithoutPreview() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is the only camera registered, so init can find a front-facing one.
        ShadowCamera.addCameraInfo(0, front);
        System.setProperty("stub.camera", ScanCamera.qrPicture("GATE-7").getPath());

        assertEquals(0, module.init(new ScanDecoder.ResultCallback() {
            public void onResult(String data) { results.add(data); }
            public void onTimeout() { }
            public void onCancel() { }
        }));
        assertEquals(0, module.startScan(RuntimeEnvironment.getApplication()));
        // The condition turns true once onResult has added a string, so the run waits for the
        // first decode.
        ScanCamera.run(new Callable<Boolean>() {
            public Boolean call() { return !results.isEmpty(); }
        });
        // List.toString wraps the single result in brackets, giving "[GATE-7]".
        assertEquals("[GATE-7]", results.toString());
        assertEquals(CodeType.QR_CODE, ScanModule.getCodeType());
    }

    @Test
    public void initFailsWhenThereIsNoFrontCamera() {
        // No ShadowCamera info is added in this test, and init is expected to return 3 before the
        // null callback is needed.
        assertEquals(3, module.init(null));
    }
}
