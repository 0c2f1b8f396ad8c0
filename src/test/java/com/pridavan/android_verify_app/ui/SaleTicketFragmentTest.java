/*
 * Drives the work-ticket tab of Main through a real-name sale. A year card is added, the holder's
 * ID number is typed into a dialog, payment is by card, and the printed receipt is checked. Then
 * the holder is photographed, the face is registered, and the result is read back through
 * AppContext by transaction number. ticketTab is shared by both tests. It sets the tab flag after
 * get() and before setup(). The second test checks that the ID dialog's confirm button stays
 * disabled while a typed number is checked, and that it then moves on to the next holder.
 */
package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;
import com.pridavan.android_verify_app.common.ShareCookie;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The work-ticket tab (flag MAIN_TAB_TICKET on): a real-name ticket sold with its ID card, printed, its face registered. */
@RunWith(RobolectricTestRunner.class)
public class SaleTicketFragmentTest {

    /** Main on the ticket tab, logged in as 李四 against the stand-in server. */
    private static Main ticketTab() throws Exception {
        // The server comes first and the login second, so Main is built against a session that
        // already exists.
        StandIn.server();
        StandIn.logInAsLisi();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        Main main = controller.get();
        // The flag is a field on this Main instance, so it has to be set before setup() runs the
        // lifecycle; setting it afterwards would come too late.
        main.MAIN_TAB_TICKET = true;
        controller.setup();
        return main;
    }

    @Test
    public void sellsARealNameTicketPrintsItAndRegistersTheHoldersFace() throws Exception {
        final File printer = File.createTempFile("printer", ".txt");
        System.setProperty("stub.printer.out", printer.getPath());
        final Main main = ticketTab();
        final AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.lv_sale_ticket);
        // The sale can only continue once both goods rows and a non-empty pay status in
        // ShareCookie have loaded.
        StandIn.until(() -> list.getAdapter().getCount() == 2 && !ShareCookie.getPayStatus().isEmpty());

        // Row 1 is the year card. One tap on its plus gives one unit, so the total shows that
        // card's price, 200.0.
        View yearCard = list.getAdapter().getView(1, null, list);
        assertEquals("青山年卡", ((TextView) yearCard.findViewById(R.id.tv_goods_name)).getText().toString());
        yearCard.findViewById(R.id.item_pAdd).performClick();
        assertEquals("200.0", ((TextView) main.findViewById(R.id.tv_ticket_allPrice)).getText().toString());

        // Confirming opens the ID dialog, which counts holders as current/total. One year card
        // gives 1/1.
        main.findViewById(R.id.tv_ticket_sure).performClick();
        Dialog ids = ShadowDialog.getLatestDialog();
        assertEquals("请刷身份证（1/1）", ((TextView) ids.findViewById(R.id.dialog_id_num)).getText().toString());
        ((EditText) ids.findViewById(R.id.dialog_id_number)).setText("110101199003071234");
        // The first number, ending in 4, brings the wrong-ID toast (身份证号码有误). The second differs
        // only in its last digit and is accepted.
        ids.findViewById(R.id.dialog_id_sure).performClick();
        StandIn.until(() -> "身份证号码有误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) ids.findViewById(R.id.dialog_id_number)).setText("110101199003071233");
        ids.findViewById(R.id.dialog_id_sure).performClick();
        // Once the number is accepted the latest dialog is no longer the ID dialog; the test waits
        // for that before tapping the pay option.
        StandIn.until(() -> ShadowDialog.getLatestDialog() != ids);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialog_card).performClick();

        // The receipt is complete once its validity line (有效期) is written. The check below needs
        // worker 1002, the card at ¥200.00 and a ticket number line.
        StandIn.until(() -> new String(Files.readAllBytes(printer.toPath()), StandardCharsets.UTF_8).contains("有效期"));
        String printed = new String(Files.readAllBytes(printer.toPath()), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("工号:1002\n青山年卡      ¥200.00\n票号:81"));
        // The transaction number starts after the four-character label 交易号: and runs to the end of
        // its line. It keys getSaleFaceInfo below.
        String transaction = printed.substring(printed.indexOf("交易号:") + 4, printed.indexOf("\n", printed.indexOf("交易号:")));

        // After printing, the latest dialog is the face dialog. Submitting it before any photo
        // only gives the take-a-photo toast.
        Dialog faces = ShadowDialog.getLatestDialog();
        final AdapterView<?> faceList = (AdapterView<?>) faces.findViewById(R.id.dialog_face_list);
        faces.findViewById(R.id.dialog_face_zhuce).performClick();
        assertEquals("请拍照注册人脸", ShadowToast.getTextOfLatestToast());
        // Tapping row 0's photo slot starts a camera intent for a result with request code 1111
        // and an EXTRA_OUTPUT file uri.
        faceList.getAdapter().getView(0, null, faceList).findViewById(R.id.item_face_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1111, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Robolectric runs no camera, so the test writes a 16x16 JPEG at that uri's path itself
        // before delivering RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // submitting waits for the photo to be uploaded
        StandIn.until(() -> {
            // The submit is clicked again on every check, so it keeps being retried until one
            // attempt closes the dialog.
            faces.findViewById(R.id.dialog_face_zhuce).performClick();
            return !faces.isShowing();
        });
        StandIn.until(() -> "人脸注册成功".equals(ShadowToast.getTextOfLatestToast()));
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // The first entry in the data array is this sale's ticket. An uploaded image url and a
        // face code starting with F show that the registration was stored.
        JSONObject ticket = new JSONObject(app.getSaleFaceInfo(transaction)).getJSONArray("data").getJSONObject(0);
        assertTrue(ticket.getString("IDCardImageUrl").contains("/upload/"));
        assertTrue(ticket.getString("SST_FaceCode").startsWith("F"));
    }

    @Test
    public void aTypedIdNumberIsCheckedOnceBeforeTheNextTicket() throws Exception {
        final Main main = ticketTab();
        final AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.lv_sale_ticket);
        StandIn.until(() -> list.getAdapter().getCount() == 2);
        View yearCard = list.getAdapter().getView(1, null, list);
        // Two taps on the year card's plus make two tickets, so the ID dialog has to be filled
        // twice.
        yearCard.findViewById(R.id.item_pAdd).performClick();
        yearCard.findViewById(R.id.item_pAdd).performClick();
        main.findViewById(R.id.tv_ticket_sure).performClick();
        Dialog ids = ShadowDialog.getLatestDialog();
        ((EditText) ids.findViewById(R.id.dialog_id_number)).setText("110101199003071233");
        final View next = ids.findViewById(R.id.dialog_id_sure);
        next.performClick();
        assertFalse(next.isEnabled()); // a second tap while the number is checked would add it twice
        // Once the check ends the button is enabled again, and the counter moves on to the second
        // of two holders.
        StandIn.until(next::isEnabled);
        assertEquals("请刷身份证（2/2）", ((TextView) ids.findViewById(R.id.dialog_id_num)).getText().toString());
    }
}
