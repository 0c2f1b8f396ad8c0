/*
 * Drives MainActivityHttp under Robolectric against the HTTP server: QR, RF card and ID card
 * checks, multi-person tickets, the today count, head count reports, the settings dialog and
 * logout. registered sets the preferences and application fields of a registered terminal before
 * each test, with url built from address(); open then builds the activity. scanTicket and
 * confirmPeople split a check into two round trips. The first is the ticket query, which ends in
 * the confirmation dialog. The second is the admission, which ends in the notice text that
 * confirmPeople returns.
 */
package com.jx.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jx.util.ProgressDialog;
import com.jx.util.SpFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHttpTest extends CheckAppTestBase {

    private static final String QR = "src/test/resources/check/";
    private MainActivityHttp main;

    /** The terminal as LoginActivity leaves it after registering. */
    @Before
    public void registered() {
        // The application fields and the saved url must agree on address(), because checks go to
        // url while other calls use serviceIP.
        MyApplication.getAppContext().serviceIP = address();
        MyApplication.getAppContext().device = DEVICE;
        SpFile.putBoolean("login", true);
        SpFile.putString("id", "1001");
        SpFile.putString("url", "http://" + address());
        SpFile.putString("site", "");
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivityHttp.class).setup().get();
    }

    private void scanTicket(String picture) throws Exception {
        click(main.findViewById(R.id.ll_check));
        scan(main, QR + picture);
        // Waits past the query's ProgressDialog, so the dialog returned is the ticket's
        // confirmation or refusal.
        waitFor(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
    }

    private String confirmPeople() throws Exception {
        clickInDialog(R.id.dialog_notice_sure);
        // After the confirm click the dialog is replaced, so the test waits for one that has a
        // message view before reading it.
        waitForDialog(R.id.dialog_notice_msg);
        return dialogText(R.id.dialog_notice_msg);
    }

    @Test
    public void aValidTicketIsAdmittedOnceAndCounted() throws Exception {
        open();
        scanTicket("qr-adult.png");
        assertTrue(dialogText(R.id.dialog_notice_ticket_info).startsWith("检票信息：成人票"));
        // dialog_notice_content holds the number of people to admit, which starts at 1 for this
        // ticket.
        assertEquals("1", dialogText(R.id.dialog_notice_content));

        assertEquals("已检票1人\n验票成功", confirmPeople());
        assertEquals(1, server.admitted("T20260001"));
        assertEquals("1", text(main, R.id.tv_today_num));

        // OK on the notice opens the scanner again: the same ticket is refused
        clickInDialog(R.id.dialog_notice_sure);
        scan(main, QR + "qr-adult.png");
        waitForDialog(R.id.dialog_notice_msg);
        assertEquals("门票已使用", dialogText(R.id.dialog_notice_msg));
        // Unchanged counts here show that the refusal admitted nobody and left the today count at
        // 1.
        assertEquals(1, server.admitted("T20260001"));
        assertEquals("1", text(main, R.id.tv_today_num));
    }

    @Test
    public void anUnknownTicketIsRefusedWithTheServersMessage() throws Exception {
        open();
        scanTicket("qr-unknown.png");
        // An unknown ticket goes straight to the server's refusal text, and the today count stays
        // 0.
        assertEquals("无效票", dialogText(R.id.dialog_notice_msg));
        assertEquals("0", text(main, R.id.tv_today_num));
    }

    @Test
    public void aTicketForSeveralPeopleAdmitsTheNumberChosen() throws Exception {
        open();
        scanTicket("qr-family.png");
        // This ticket allows three entries. Two presses take the count from 1 to 3, the third is
        // refused with the toast, and reduce brings it back to 2.
        click(dialog().findViewById(R.id.iv_check_add));
        click(dialog().findViewById(R.id.iv_check_add));
        click(dialog().findViewById(R.id.iv_check_add));
        assertEquals("不能超过可入园次数", toast());
        click(dialog().findViewById(R.id.iv_check_reduce));
        assertEquals("2", dialogText(R.id.dialog_notice_content));

        assertEquals("已检票2人\n验票成功", confirmPeople());
        assertEquals(2, server.admitted("T20260002"));
        assertEquals("2", text(main, R.id.tv_today_num));
    }

    @Test
    public void anRfCardIsCheckedByItsCardNumber() throws Exception {
        open();
        // The property names the card A1B2C3D4. It is cleared once the dialog appears, so no
        // second read follows.
        System.setProperty("stub.rfcard", "A1B2C3D4");
        waitForDialog(R.id.dialog_notice_ticket_info);
        System.clearProperty("stub.rfcard");
        assertTrue(dialogText(R.id.dialog_notice_ticket_info).contains("身份姓名：王五"));

        assertEquals("已检票1人\n验票成功", confirmPeople());
        // The admission is recorded under the ten-digit number 3569595041, not under the hex
        // string that was presented.
        assertEquals(1, server.admitted("3569595041"));
    }

    @Test
    public void anIdCardTicketIsLetInByTheServerAndShown() throws Exception {
        // The property must be set before open, so the card data is in place when the screen
        // starts.
        System.setProperty("stub.idcard", new File("src/test/resources/check/idcard-zhangsan.properties").getAbsolutePath());
        open();
        pause(3000); // the ID card module powers on (2 s)
        click(main.findViewById(R.id.iv_id));
        waitFor(() -> dialog() == null); // the reader's and then the check's progress dialogs

        // An ID card result opens CheckInfoActivity rather than a notice dialog. Its data extra is
        // one comma-joined line whose last field states the admitted count.
        Intent shown = nextScreen(main);
        assertEquals(CheckInfoActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("实名票,110101199001011234,张三,110101199001011234,1,2099-12-31 23:59:59,已入园1人", shown.getStringExtra("data"));
        assertEquals(1, server.admitted("110101199001011234"));
    }

    @Test
    public void theAtrButtonReadsTheContactSlot() throws Exception {
        open();
        click(main.findViewById(R.id.btn_id));
        assertTrue(ShadowToast.showedToast("ATR:null")); // the slot holds no card
    }

    @Test
    public void todaysCountIsShownAndCleared() throws Exception {
        // The count is seeded before open, so the value shown is the stored one.
        ShareCookie.saveTodayNum(7);
        open();
        assertEquals("7", text(main, R.id.tv_today_num));
        click(main.findViewById(R.id.tv_today_clear));
        assertEquals("是否清除今日入园人数？", dialogText(R.id.dialog_notice_msg));
        clickInDialog(R.id.dialog_notice_sure);
        assertEquals("0", text(main, R.id.tv_today_num));
        assertEquals(0, (int) ShareCookie.getTodayNum());
    }

    @Test
    public void theHeadCountIsReported() throws Exception {
        open();
        click(main.findViewById(R.id.ll_tianbao));
        // The report dialog is dated today, in yyyy-MM-dd.
        assertEquals("日期:" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), dialogText(R.id.tv_tb_date));
        ((EditText) dialog().findViewById(R.id.et_tb_people)).setText("12345678901");
        clickInDialog(R.id.tv_tb_sure);
        assertEquals("填报人数不正确", toast());
        ((EditText) dialog().findViewById(R.id.et_tb_people)).setText("0");
        clickInDialog(R.id.tv_tb_sure);
        assertEquals("填报人数不正确", toast());

        ((EditText) dialog().findViewById(R.id.et_tb_people)).setText("12");
        clickInDialog(R.id.tv_tb_sure);
        waitFor(() -> "填报成功".equals(toast()));
        assertEquals("填报成功", toast());
        assertEquals(12, server.reported("1001"));
    }

    @Test
    public void theSettingsDialogPointsTheChecksAtCHttpServer() throws Exception {
        open();
        click(main.findViewById(R.id.iv_setting));
        ((EditText) dialog().findViewById(R.id.dialog_setting_content)).setText(address());
        ((CheckBox) dialog().findViewById(R.id.cb_check)).setChecked(true);
        clickInDialog(R.id.dialog_setting_sure);
        assertEquals("http://" + address() + "/CHttpServer", SpFile.getString("url"));

        scanTicket("qr-adult.png");
        assertEquals("已检票1人\n验票成功", confirmPeople());
        assertEquals(1, server.admitted("T20260001"));
    }

    @Test
    public void loggingOutReturnsToTheLoginScreen() throws Exception {
        open();
        click(main.findViewById(R.id.iv_exit_app));
        assertEquals("是否退出登录?", dialogText(R.id.dialog_notice_msg));
        clickInDialog(R.id.dialog_notice_sure);
        assertTrue(main.isFinishing());

        // A fresh LoginActivity stays open and shows the server address, so logout keeps the
        // address set in registered.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(!login.isFinishing());
        assertEquals(address(), text(login, R.id.dialog_setting_content));
    }
}
