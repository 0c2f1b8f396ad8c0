/*
 * Drives MainActivity, the TCP check screen, under Robolectric against the server's TCP side. open
 * builds the activity and waits until getConfig134 is not empty, which marks the Start reply as
 * received. The tests then scan pictures, present RF and ID cards, and confirm counts. Along the
 * way they assert the notice text, the voice prompt sent to PlayingMusicServices, the server's
 * admission counts and tv_today_num. Other tests cover the settings dialog, an unknown terminal,
 * an ID card read after a restart, a cancelled scan, the saved voice host, a connect that does not
 * block, and the free-ticket prompt.
 */
package com.jx.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.EditText;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The TCP check screen, on the stand-in's TCP side (pointApp leaves the seed's first terminal set up). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends CheckAppTestBase {

    private static final String QR = "src/test/resources/check/";
    private MainActivity main;

    /** Starts the screen; it connects and sends Start, whose reply lets it check. */
    private void open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The value, asserted later as 1001 plus the device, is what each test relies on before
        // scanning.
        waitFor(() -> !ShareCookie.getConfig134().isEmpty());
    }

    private void scanTicket(String picture) throws Exception {
        click(main.findViewById(R.id.ll_check));
        scan(main, QR + picture);
        waitForDialog(R.id.dialog_notice_ticket_info);
    }

    private String notice() throws Exception {
        waitForDialog(R.id.dialog_notice_msg);
        return dialogText(R.id.dialog_notice_msg);
    }

    /** The voice prompt last asked of PlayingMusicServices. */
    private String sound() {
        // Drains every started service intent, asserting that each asked for type 1, and keeps the
        // last sound. The next call therefore sees only prompts started after this one, and it
        // returns null if none were started.
        String sound = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(1, started.getIntExtra("type", 0));
            sound = started.getStringExtra("sound");
        }
        return sound;
    }

    @Test
    public void aValidTicketIsAdmittedAndAUsedOneRefusedWithTheServersWords() throws Exception {
        open();
        assertEquals("连接成功", toast());
        // Start's reply leaves the terminal id and the device joined by a comma.
        assertEquals("1001," + DEVICE, ShareCookie.getConfig134());

        scanTicket("qr-adult.png");
        assertEquals("检票信息：成人票\n可入人数：1\n有效期至：2099-12-31 23:59:59\n门票编码：T20260001",
                dialogText(R.id.dialog_notice_ticket_info));
        clickInDialog(R.id.dialog_notice_sure);
        assertEquals("已检票1人", notice());
        // Reading the prompt also empties the queue, so the later call sees only the refusal
        // prompt.
        assertEquals("验票通过", sound());
        // The count is polled rather than read once, because the notice can appear before the test
        // can see the server's admission.
        waitFor(() -> server.admitted("T20260001") == 1);
        assertEquals(1, server.admitted("T20260001"));
        assertEquals("1", text(main, R.id.tv_today_num));

        // OK on the notice opens the scanner again: the same ticket is refused
        clickInDialog(R.id.dialog_notice_sure);
        scan(main, QR + "qr-adult.png");
        // Waits for a notice other than the earlier success text; the previous dialog may still be
        // the one showing.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.dialog_notice_msg) != null
                && !dialogText(R.id.dialog_notice_msg).startsWith("已检票"));
        assertEquals("门票已使用", dialogText(R.id.dialog_notice_msg));
        assertEquals("无效票", sound());
        assertEquals(1, server.admitted("T20260001"));
        assertEquals("1", text(main, R.id.tv_today_num));
    }

    @Test
    public void theSettingsDialogTakesIpAndPortAndConnects() throws Exception {
        // With no IP and port 0, the settings dialog opens by itself with an empty field.
        MyApplication.getAppContext().serviceIP = ""; // nothing set yet
        MyApplication.getAppContext().servicePort = 0;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", dialogText(R.id.dialog_setting_content));

        ((EditText) dialog().findViewById(R.id.dialog_setting_content)).setText("127.0.0.1");
        clickInDialog(R.id.dialog_setting_sure);
        assertEquals("格式不正确请重新设置", toast());

        click(main.findViewById(R.id.iv_setting));
        ((EditText) dialog().findViewById(R.id.dialog_setting_content)).setText("127.0.0.1:" + server.tcpPort());
        clickInDialog(R.id.dialog_setting_sure);
        waitFor(() -> !"格式不正确请重新设置".equals(toast())); // told a second after connecting
        assertEquals("连接成功", toast());
        assertEquals("127.0.0.1", ShareCookie.getIp());
        assertEquals(String.valueOf(server.tcpPort()), ShareCookie.getPort());
        waitFor(() -> !ShareCookie.getConfig134().isEmpty());

        click(main.findViewById(R.id.ll_check));
        // Once the terminal is connected, ll_check starts the zxing CaptureActivity for a result.
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anUnknownTerminalMayNotCheck() throws Exception {
        // The server does not know device 860000000000099. The screen shows the invalid-terminal
        // notice, and ll_check then gives only a toast and starts no scan.
        ShareCookie.saveDevice("860000000000099");
        MyApplication.getAppContext().device = "860000000000099";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("终端IP无效", notice());
        clickInDialog(R.id.dialog_notice_cancle);

        click(main.findViewById(R.id.ll_check));
        assertEquals("终端或检票IP无效", toast());
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aTicketForSeveralPeopleAdmitsTheNumberConfirmed() throws Exception {
        open();
        scanTicket("qr-family.png");
        ((EditText) dialog().findViewById(R.id.dialog_notice_content)).setText("4");
        clickInDialog(R.id.dialog_notice_sure);
        assertEquals("不能超过可入园次数", toast());
        ((EditText) dialog().findViewById(R.id.dialog_notice_content)).setText("2");
        clickInDialog(R.id.dialog_notice_sure);

        assertEquals("已检票2人", notice());
        waitFor(() -> server.admitted("T20260002") == 2);
        assertEquals(2, server.admitted("T20260002"));
        assertEquals("2", text(main, R.id.tv_today_num));
    }

    @Test
    public void anRfCardIsCheckedByItsTenDigitNumber() throws Exception {
        open();
        System.setProperty("stub.rfcard", "A1B2C3D4");
        waitForDialog(R.id.dialog_notice_ticket_info);
        System.clearProperty("stub.rfcard");
        assertTrue(dialogText(R.id.dialog_notice_ticket_info).startsWith("检票信息：年卡"));

        clickInDialog(R.id.dialog_notice_sure);
        assertEquals("已检票1人", notice());
        waitFor(() -> server.admitted("3569595041") == 1);
        assertEquals(1, server.admitted("3569595041"));
    }

    @Test
    public void anIdCardIsCheckedByItsNumber() throws Exception {
        System.setProperty("stub.idcard", new File(QR + "idcard-zhangsan.properties").getAbsolutePath());
        open();
        pause(3000); // the ID card module powers on (2 s)
        click(main.findViewById(R.id.iv_id));
        waitForDialog(R.id.dialog_notice_ticket_info);
        // After a read, btn_id shows the name and the ID number joined by a colon.
        assertEquals("张三:110101199001011234", text(main, R.id.btn_id));
        assertTrue(dialogText(R.id.dialog_notice_ticket_info).startsWith("检票信息：实名票"));

        clickInDialog(R.id.dialog_notice_sure);
        assertEquals("已检票1人", notice());
        assertEquals(1, server.admitted("110101199001011234"));
    }

    @Test
    public void anIdCardIsReadAgainAfterTheScreenComesBack() throws Exception {
        System.setProperty("stub.idcard", new File(QR + "idcard-zhangsan.properties").getAbsolutePath());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        pause(3000);
        controller.pause().stop().restart().start().resume(); // e.g. back from the scanner
        // A second wait gives the module its power-on time after the restart, before the read is
        // tried.
        pause(3000);
        click(main.findViewById(R.id.iv_id));
        waitForDialog(R.id.dialog_notice_ticket_info);
        assertEquals("张三:110101199001011234", text(main, R.id.btn_id));
    }

    @Test
    public void leavingTheScanScreenWithBackChecksNothing() throws Exception {
        open();
        // A cancelled result with null data must send no check, so the admission count stays 0.
        main.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals(0, server.admitted("T20260001"));
    }

    @Test
    public void theVoiceHostSetIsKeptWhenTheAppStartsAgain() throws Exception {
        open();
        click(main.findViewById(R.id.iv_setting));
        ((EditText) dialog().findViewById(R.id.dialog_setting_voice)).setText("voice.example");
        clickInDialog(R.id.dialog_setting_sure);
        // Rerunning onCreate reloads the voice host, which must come back as voice.example.
        MyApplication.getAppContext().onCreate();
        assertEquals("voice.example", MyApplication.getAppContext().voice);
    }

    @Test
    public void connectingLeavesTheScreenFreeAndThenTellsTheResult() throws Exception {
        long start = System.nanoTime();
        // startService(true) must return on the calling thread within half a second (500,000,000
        // ns). The connect result arrives later as a toast.
        MyApplication.getAppContext().startService(true);
        assertTrue(System.nanoTime() - start < 500_000_000L);
        waitFor(() -> toast() != null);
        assertEquals("连接成功", toast());
    }

    @Test
    public void todaysCountIsShownAndCleared() throws Exception {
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
    public void theFreeTicketButtonPlaysItsPrompt() throws Exception {
        // Giving every source a default MediaInfo lets ShadowMediaPlayer prepare and start without
        // real media data.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        open();
        click(main.findViewById(R.id.btn_id));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("免费区间车票.avi", started.getStringExtra("sound"));

        // The service is built from the same intent and started by hand. Its private mediaPlayer,
        // read by reflection, must hold raw resource mfqjcp and be in the STARTED state.
        PlayingMusicServices service = Robolectric.buildService(PlayingMusicServices.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(R.raw.mfqjcp, shadowOf(player).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }
}
