/*
 * Drives MainActivityHttpHebei under Robolectric through its two tabs. The tests check a QR ticket
 * and see it counted, refuse a reused ticket, report a head count, switch among saved sites, run
 * the update check once the install permission is answered, and log out. Each test starts from the
 * preferences that registered writes, then calls open. open waits out the mine tab's count query,
 * so later dialog checks see only the dialogs the test itself causes.
 */
package com.jx.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jx.util.ProgressDialog;
import com.jx.util.SpFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The two-tab check screen (sites and counts), on the stand-in's HTTP side. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityHttpHebeiTest extends CheckAppTestBase {

    private MainActivityHttpHebei main;

    /** The terminal as a login leaves it. */
    @Before
    public void registered() {
        // The activity reads these at start. An empty site is the state before any site is chosen;
        // choosing one later sets it to a path such as /S01.
        SpFile.putBoolean("login", true);
        SpFile.putString("site", "");
    }

    private void open() throws Exception {
        main = Robolectric.buildActivity(MainActivityHttpHebei.class).setup().get();
        waitFor(() -> dialog() == null); // the count query of the mine tab
    }

    private void checkTicket(String picture) throws Exception {
        click(main.findViewById(R.id.ll_check));
        scan(main, "src/test/resources/check/" + picture);
        // Waits past the ProgressDialog shown during the ticket query, so the next dialog the test
        // reads is the ticket's own notice.
        waitFor(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
    }

    @Test
    public void aTicketIsCheckedByQrAndCountedInTheMineTab() throws Exception {
        open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_index).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_mine).getVisibility());

        checkTicket("qr-adult.png");
        assertTrue(dialogText(R.id.dialog_notice_ticket_info).startsWith("检票信息：成人票"));
        // Confirming sends the admission. The notice then reports one person, and the server's
        // admitted count for T20260001 moves from 0 to 1.
        clickInDialog(R.id.dialog_notice_sure);
        waitForDialog(R.id.dialog_notice_msg);
        assertEquals("已检票1人\n验票成功", dialogText(R.id.dialog_notice_msg));
        assertEquals(1, server.admitted("T20260001"));
        // The index tab's today count follows the admission, from 0 to 1.
        assertEquals("1", text(main, R.id.tv_today_num));
        clickInDialog(R.id.dialog_notice_cancle);

        // Picking rb_mine reverses the start state asserted above: ll_index is hidden and ll_mine
        // is shown.
        click(main.findViewById(R.id.rb_mine));
        assertEquals(View.GONE, main.findViewById(R.id.ll_index).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_mine).getVisibility());
        // The mine tab's current count comes from a query, so it is awaited before any assertion.
        waitFor(() -> text(main, R.id.tv_mine_cur).equals("1"));
        assertEquals("1", text(main, R.id.tv_mine_cur));
        assertEquals("9", text(main, R.id.tv_mine_all));
        assertEquals("检测新版本(1.0)", text(main, R.id.tv_mine_version));
    }

    @Test
    public void aUsedTicketIsRefusedWithTheServersMessage() throws Exception {
        open();
        checkTicket("qr-adult.png");
        clickInDialog(R.id.dialog_notice_sure);
        waitForDialog(R.id.dialog_notice_msg);
        clickInDialog(R.id.dialog_notice_sure); // OK scans again

        // Scanning the same picture again must bring the refusal text and leave admitted at 1, so
        // a used ticket admits nobody twice.
        scan(main, "src/test/resources/check/qr-adult.png");
        // The dialog and its message view are checked before the text is read, since a progress
        // dialog or the previous notice may still be showing.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.dialog_notice_msg) != null
                && dialogText(R.id.dialog_notice_msg).equals("门票已使用"));
        assertEquals("门票已使用", dialogText(R.id.dialog_notice_msg));
        assertEquals(1, server.admitted("T20260001"));
    }

    @Test
    public void theHeadCountIsReported() throws Exception {
        open();
        click(main.findViewById(R.id.ll_tianbao));
        ((EditText) dialog().findViewById(R.id.et_tb_people)).setText("12");
        clickInDialog(R.id.tv_tb_sure);
        waitFor(() -> "填报成功".equals(toast()));
        assertEquals("填报成功", toast());
        // The figure 12 typed into et_tb_people is what the server records for terminal 1001.
        assertEquals(12, server.reported("1001"));
    }

    @Test
    public void theSiteIsSwitchedAmongTheSavedSites() throws Exception {
        open();
        click(main.findViewById(R.id.ll_site_item));
        clickInDialog(R.id.tv_site_chose);
        assertEquals("请选择站点", toast()); // no saved sites

        // The first dialog is dismissed before the sites are saved. The JSON holds one user with
        // two terminals, so the list in the next dialog has 2 rows.
        dialog().dismiss();
        SpFile.putString("sites", "[{\"userid\":\"1\",\"sitecode\":\"S01\",\"terminal\":["
                + "{\"st_id\":\"1001\",\"scenic_name\":\"东门\"},{\"st_id\":\"1002\",\"scenic_name\":\"西门\"}]}]");
        click(main.findViewById(R.id.ll_site_item));
        assertEquals(2, ((ListView) dialog().findViewById(R.id.lv_data)).getAdapter().getCount());
        // Choosing without picking a row takes the first terminal. Its scenic_name fills
        // tv_mine_sitename, site becomes / plus the sitecode (S01 gives /S01), and id becomes its
        // st_id, 1001.
        clickInDialog(R.id.tv_site_chose);
        assertEquals("东门", text(main, R.id.tv_mine_sitename));
        assertEquals("/S01", SpFile.getString("site"));
        assertEquals("1001", SpFile.getString("id"));

        checkTicket("qr-adult.png"); // checks go to the site's interface
        clickInDialog(R.id.dialog_notice_sure);
        waitForDialog(R.id.dialog_notice_msg);
        assertEquals("已检票1人\n验票成功", dialogText(R.id.dialog_notice_msg));
    }

    /** The update host is an https one, reached through the stand-in's tunnel: the seed's version is this one. */
    @Test
    public void theUpdateCheckRunsOnThePermissionAnswer() throws Exception {
        open();
        click(main.findViewById(R.id.ll_check_update));
        // The permission answer is delivered directly, with request code 1 and a granted install
        // permission; this is what starts the update check.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A ProgressDialog shows while the check runs, and the toast is read only after it closes.
        assertTrue(dialog() instanceof ProgressDialog);
        waitFor(() -> dialog() == null);
        assertEquals("已是最新版本", toast());
    }

    @Test
    public void loggingOutClosesTheScreen() throws Exception {
        open();
        click(main.findViewById(R.id.btn_loginout));
        // Logout asks first. Only after confirming does the screen finish and login turn false.
        assertEquals("是否退出登录?", dialogText(R.id.dialog_notice_msg));
        clickInDialog(R.id.dialog_notice_sure);
        assertTrue(main.isFinishing());
        assertFalse(SpFile.getBoolean("login"));
    }
}
