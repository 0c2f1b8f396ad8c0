/*
 * Walks the take-ticket tab of Main. Online orders are searched by phone number, both found
 * tickets are ticked, and the one ticket that needs a face is photographed. After the submit, both
 * tickets are printed and the list empties. The MAIN_TAB_TAKE_TICKET flag is set between get() and
 * setup(). The printer file is named through stub.printer.out before the server and activity
 * start. The camera result is fed back by hand, with a JPEG the test writes itself.
 */
package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.EditText;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The take-ticket tab (flag MAIN_TAB_TAKE_TICKET on): online tickets found by phone, the face one photographed, both taken and printed. */
@RunWith(RobolectricTestRunner.class)
public class TakeTicketFragmentTest {

    @Test
    public void takesAnOrdersTicketsAfterPhotographingTheFaceOne() throws Exception {
        final File printer = File.createTempFile("printer", ".txt");
        System.setProperty("stub.printer.out", printer.getPath());
        StandIn.server();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        final Main main = controller.get();
        main.MAIN_TAB_TAKE_TICKET = true;
        controller.setup();
        // The tab's views exist only after it is shown, so the test waits for the input field
        // before typing.
        main.findViewById(R.id.verify_take_ticket).performClick();
        StandIn.until(() -> main.findViewById(R.id.et_take_ticket) != null);
        ((EditText) main.findViewById(R.id.et_take_ticket)).setText("13512345678");
        main.findViewById(R.id.tv_take_search).performClick();
        final AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.lv_take_ticket);
        // This phone number's orders give two tickets, and both are ticked.
        StandIn.until(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).findViewById(R.id.cb_take).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.cb_take).performClick();

        main.findViewById(R.id.tv_take_sure).performClick();
        // Only one of the two ticked tickets needs a face, so the face dialog lists a single row.
        final Dialog faces = ShadowDialog.getLatestDialog();
        AdapterView<?> faceList = (AdapterView<?>) faces.findViewById(R.id.dialog_face_list);
        assertEquals(1, faceList.getAdapter().getCount());
        faceList.getAdapter().getView(0, null, faceList).findViewById(R.id.item_face_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // The photo slot starts the camera for a result with request code 1111 and a file uri in
        // EXTRA_OUTPUT.
        assertEquals(1111, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // With no real camera, a 16x16 JPEG is written at that path so the upload has a file to
        // send.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // submitting waits for the photo to be uploaded
        StandIn.until(() -> {
            // Re-clicking on every check keeps retrying the submit until one attempt closes the
            // dialog.
            faces.findViewById(R.id.dialog_face_zhuce).performClick();
            return !faces.isShowing();
        });

        // The no-ticket toast (没有可取的票) is taken as the sign that the take has finished, and the
        // receipt is read after it.
        StandIn.until(() -> "没有可取的票".equals(ShadowToast.getTextOfLatestToast()));
        String printed = new String(Files.readAllBytes(printer.toPath()), StandardCharsets.UTF_8);
        // The receipt shows order W202401010001, then for each ticket its number followed by its
        // goods line: the first ticket with x2, the second with x1.
        assertTrue(printed, printed.contains("订单号:W202401010001\n票号:660012340001\n青山门票      x2\n"));
        assertTrue(printed, printed.contains("票号:660012340002\n青山年卡      x1\n"));
        // Taken tickets drop out of the list, leaving zero rows.
        assertEquals(0, list.getAdapter().getCount());
    }
}
