/*
 * Drives the CheckKucunFragment screen, which is built as an activity, against the server from
 * StandIn.server. The first test types barcodes and presses the query view. A known code fills the
 * name, code, price and stock views; an unknown code shows the server's message as a toast. The
 * second test renders an EAN-13 barcode to a PNG and points the "stub.camera" property at it. It
 * runs the zxing CaptureActivity that the scan button starts and hands its result back to the
 * screen, which must then show that product's stock.
 */
package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CheckKucunFragmentTest {

    private CheckKucunFragment activity;

    @Before
    public void open() throws Exception {
        StandIn.server();
        activity = Robolectric.buildActivity(CheckKucunFragment.class).setup().get();
    }

    /**
     * Reads the current text of a TextView on the screen under test.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTypedBarcodeShowsItsStockAndAnUnknownOneTheServersMessage() throws Exception {
        ((EditText) activity.findViewById(R.id.et_kucun)).setText("6901234567908");
        activity.findViewById(R.id.tv_kucun).performClick();
        // The query answers asynchronously, so the test waits until the stock count view has text.
        StandIn.until(() -> text(R.id.tv_kucun_num).length() > 0);
        assertEquals("景区地图", text(R.id.tv_kucun_name));
        assertEquals("6901234567908", text(R.id.tv_kucun_tm));
        // The price view shows the amount followed by the yuan sign.
        assertEquals("5.00元", text(R.id.tv_kucun_price));
        assertEquals("120", text(R.id.tv_kucun_num));

        ((EditText) activity.findViewById(R.id.et_kucun)).setText("123");
        activity.findViewById(R.id.tv_kucun).performClick();
        // Robolectric resets toasts between tests, and no toast is shown earlier in this test, so
        // the first toast is the error.
        StandIn.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("条码123没有对应的商品", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScannedBarcodeShowsItsStock() throws Exception {
        // Encodes a 13-digit EAN-13 code into a 300 by 120 module matrix.
        BitMatrix bars = new MultiFormatWriter().encode("6901234567892", BarcodeFormat.EAN_13, 300, 120);
        BufferedImage image = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) {
                // Set modules become black pixels and unset ones white, so the scanner sees dark
                // bars on a light background.
                image.setRGB(x, y, bars.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File picture = File.createTempFile("barcode", ".png");
        ImageIO.write(image, "png", picture);
        System.setProperty("stub.camera", picture.getPath());
        try {
            activity.findViewById(R.id.kucun_scan).performClick();
            // The scan button starts CaptureActivity for a result; the recorded intent is reused
            // to build that activity and to route its result back.
            ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
            // CaptureActivity finishes itself once it has decoded the picture, which is when its
            // result intent is ready.
            StandIn.until(capture::isFinishing);
            Intent result = shadowOf(capture).getResultIntent();
            shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), result);
        } finally {
            // Clearing the property in finally keeps the picture from reaching later tests even if
            // the scan fails.
            System.clearProperty("stub.camera");
        }
        StandIn.until(() -> text(R.id.tv_kucun_num).length() > 0);
        assertEquals("矿泉水", text(R.id.tv_kucun_name));
        assertEquals("48", text(R.id.tv_kucun_num));
    }
}
