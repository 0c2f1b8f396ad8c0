/*
 * Checks the pay-order history screen. It lists two sales newest first, each with its goods lines
 * formatted. One order with its lines can be written through an ObjectOutputStream. Reprinting a
 * sale writes its receipt to the file named by the stub.printer.out property. The property,
 * StandIn.server() and then the activity are set up in that order, and every read of the list
 * adapter waits behind StandIn.until.
 */
package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PayOrderHistoryTest {

    @Test
    public void listsTheUsersSalesNewestFirstAndReprintsOne() throws Exception {
        // The temp file starts empty, so any receipt text found later came from the reprint in
        // this test.
        File out = File.createTempFile("printer", ".txt");
        System.setProperty("stub.printer.out", out.getPath());
        StandIn.server();
        PayOrderHistory activity = Robolectric.buildActivity(PayOrderHistory.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lvPayHistoryOrder);
        // Right after setup() the adapter may still be null, and getCount() below would throw, so
        // the test waits until it is set.
        StandIn.until(() -> list.getAdapter() != null);

        // Row 0 must be transaction S202401010002. Each title line is a goods name, six spaces, x
        // and the count, ending in a newline, so a two-line order shows two such lines.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("交易号:S202401010002", ((TextView) first.findViewById(R.id.verify_code)).getText().toString());
        assertEquals("观光车票      x3\n", ((TextView) first.findViewById(R.id.verify_title)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("矿泉水      x2\n景区地图      x1\n", ((TextView) second.findViewById(R.id.verify_title)).getText().toString());
        // an order with its lines can be serialized, to be passed on or kept
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(list.getAdapter().getItem(1));

        // The reprint only goes ahead once the AlertDialog's positive button is clicked.
        first.findViewById(R.id.verify_record_reprint).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The receipt is written in the background, so the file is re-read until its
        // transaction-time line (交易时间) appears, and only then read once for the content check.
        StandIn.until(() -> new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("交易时间"));
        String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // Transaction number, worker 1001, card A1B2C3D4 and the goods line must appear in this
        // order, one per line. Passing printed as the message shows the whole file if the check
        // fails.
        assertTrue(printed, printed.contains("交易号:S202401010002\n工号:1001\n卡号:A1B2C3D4\n观光车票      x3"));
    }
}
