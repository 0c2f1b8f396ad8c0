/*
 * Calls the DecodeEngine singleton directly. After init returns 0, the engine turns a 640x480 NV21
 * frame of a QR code back into its text and reports QR_CODE as the type. A frame of zeros gives
 * null instead.
 */
package com.landicorp.android.scan.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landicorp.android.scan.ScanCamera;
import com.landicorp.android.scan.scanDecoder.CodeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.scandecoder.DecoderLicence;

@RunWith(RobolectricTestRunner.class)
public class DecodeEngineTest {
    private final DecodeEngine engine = DecodeEngine.getInstance();

    @Before
    public void grantTheDecoderLicence() {
        DecoderLicence.setGranted(true);
    }

    @After
    public void tearDown() {
        // The engine instance is shared, so exit runs after every test and each init starts fresh.
        engine.exit();
    }

    @Test
    public void decodesAFrame() throws Exception {
        assertEquals(0, engine.init());
        assertEquals("总票数:3", engine.decode(ScanCamera.qrFrame("总票数:3", 640, 480), 640, 480));
        assertEquals(CodeType.QR_CODE, DecodeEngine.getCodeType());
    }

    @Test
    public void findsNothingInAFrameWithoutCode() {
        assertEquals(0, engine.init());
        // 640*480*3/2 is the NV21 size: a full luma plane plus chroma at half that size.
        assertNull(engine.decode(new byte[640 * 480 * 3 / 2], 640, 480));
    }
}
