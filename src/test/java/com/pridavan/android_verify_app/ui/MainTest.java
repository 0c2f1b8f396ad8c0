/*
 * Tests the tabs of Main against the server from StandIn.server. Helpers wait for asynchronous
 * work by idling the main looper through StandIn.until. logInToMain logs in as lisi through
 * LoginActivity and builds Main from the intent it starts. Before setup, it turns on the named
 * public boolean tab fields by reflection, so onCreate already sees them. Tests that build Main
 * directly rely on the login StandIn.server keeps. The tests cover the sales list, tab order,
 * settings, rotation, version update, payment and printing, inventory counting, and exiting with
 * back.
 */
package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jx.util.SpFile;
import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;
import com.pridavan.android_verify_app.common.ShareCookie;
import com.pridavan.android_verify_app.dialog.UpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private AppContext app;
    /**
     * Assigned by open or by a test's own setup, then read by the helpers below.
     */
    private Main main;

    @Before
    public void server() throws Exception {
        StandIn.server();
        app = (AppContext) RuntimeEnvironment.getApplication();
    }

    /** Logs in as lisi and opens the Main it starts, with the hidden tabs that the test turns on. */
    private void logInToMain(String... tabs) throws Exception {
        app.cleanLoginInfo();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("lisi");
        ((EditText) login.findViewById(R.id.et_password)).setText("654321");
        login.findViewById(R.id.btn_login).performClick();
        StandIn.until(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, next);
        for (String tab : tabs) {
            // getField only finds public fields, and the flag is set on the instance before setup
            // so the tab exists when the activity is created; an unknown name throws
            // NoSuchFieldException.
            Main.class.getField(tab).setBoolean(controller.get(), true);
        }
        open(controller);
    }

    /** Creates Main and waits for its first tab, the sale goods, to load (leaving a loading tab early fails its load). */
    private void open(ActivityController<Main> controller) throws Exception {
        main = controller.setup().get();
        // The sale goods grid counts as loaded once its adapter holds at least one item.
        StandIn.until(() -> {
            AdapterView<?> goods = (AdapterView<?>) main.findViewById(R.id.gv_sale);
            return goods.getAdapter() != null && goods.getAdapter().getCount() > 0;
        });
    }

    private void tap(int id) throws Exception {
        main.findViewById(id).performClick();
        // A condition that is already true makes until idle the main looper once and return,
        // running the work the click queued.
        StandIn.until(() -> true);
    }

    private Dialog dialog() {
        // Returns the most recently shown dialog, which may still be an earlier one if the click
        // opened none.
        return ShadowDialog.getLatestDialog();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String toast() throws Exception {
        StandIn.until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private ListView shownList(int id) throws Exception {
        // A tab's list may be created after the click, so the test waits until the view exists and
        // has an adapter.
        StandIn.until(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getAdapter() != null);
        return (ListView) main.findViewById(id);
    }

    @Test
    public void theTransactionQueryListsTheSalesOfTheLoggedInUser() throws Exception {
        logInToMain();
        tap(R.id.verify_order);
        ListView list = shownList(R.id.lvPayHistoryOrder);
        // The oldest sale is the last row, so the row at count minus one is the first sale of the
        // logged-in user.
        View oldest = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("交易号:S202401010003", text(oldest, R.id.verify_code));
        // Each goods line is the name, six spaces, "x" and the quantity, ending in a newline.
        assertEquals("矿泉水      x1\n", text(oldest, R.id.verify_title));
    }

    @Test
    public void withSaleAndRefundOffTheTransactionQueryIsTheFirstTab() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        controller.get().MAIN_TAB_SALE = false;
        controller.get().MAIN_TAB_BACK_MONEY = false;
        // This test does not use open, which waits on the sale goods grid, because the sale tab is
        // turned off here.
        main = controller.setup().get();
        assertTrue(((RadioButton) main.findViewById(R.id.verify_order)).isChecked());
        // With the sale and refund tabs off, the transaction query is checked first and lists 2
        // orders.
        assertEquals(2, shownList(R.id.lvPayHistoryOrder).getAdapter().getCount());
    }

    @Test
    public void settingsTurnPrintingOffAndLogOutBackToTheLogin() throws Exception {
        open(Robolectric.buildActivity(Main.class));
        tap(R.id.verify_footer_setting);
        tap(R.id.setting_print_on_off);
        // Toggling printing from on shows "print: off" and makes the off indicator visible.
        assertEquals("打印:关", toast());
        assertFalse(app.isPrintOn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting_print_off).getVisibility());

        tap(R.id.btn_loginout);
        assertTrue(main.isFinishing());
        // Logging out finishes Main, starts LoginActivity and clears both the stored uid and the
        // saved id.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", app.getLoginInfo().getUid());
        assertEquals("", SpFile.getString("id"));
    }

    @Test
    public void turningTheDeviceKeepsTheTabTheUserIsOn() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        open(controller);
        tap(R.id.verify_footer_setting);
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape qualifier is applied to the running activity, and the tab that was on,
        // settings, must stay checked.
        controller.configurationChange();
        StandIn.until(() -> true);
        assertTrue(((RadioButton) main.findViewById(R.id.verify_footer_setting)).isChecked());
        assertNotNull(main.findViewById(R.id.setting_check_version));
    }

    @Test
    public void theVersionCheckDownloadsTheServersNewerVersionForInstalling() throws Exception {
        open(Robolectric.buildActivity(Main.class));
        tap(R.id.verify_footer_setting);
        tap(R.id.setting_check_version);
        // The update prompt appears only after the server answers the version check, so the test
        // waits for an AlertDialog.
        StandIn.until(() -> dialog() instanceof AlertDialog);
        assertEquals("发现新版本，是否立即更新？", text(dialog().getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Other activities may be started first, so the intent is peeked until a VIEW intent for
        // installing appears, then taken.
        StandIn.until(() -> shadowOf(main).peekNextStartedActivity() != null && Intent.ACTION_VIEW.equals(shadowOf(main).peekNextStartedActivity().getAction()));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded package must be exactly 64 * 1024 = 65536 bytes long.
        assertEquals(64 * 1024, new File(install.getData().getPath()).length());

        new UpdateDialog("http://app.vendor.example/download/verify-0.9.apk", main); // a package the server does not have
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // toast() waits for the latest toast; the outer wait repeats until that toast is the
        // download-failed message.
        StandIn.until(() -> "下载失败，请稍后重试".equals(toast()));
    }

    @Test
    public void thePayTabLoadsAPendingOrderAndTakesItsPaymentByCard() throws Exception {
        File out = File.createTempFile("printer", ".txt");
        // The printer output is written to this temporary file, where the receipt is read back.
        System.setProperty("stub.printer.out", out.getPath());
        logInToMain("MAIN_TAB_PAY");
        // The pay tab needs a payment status saved after login, so the test waits until it is
        // non-empty.
        StandIn.until(() -> ShareCookie.getPayStatus().length() > 0);
        tap(R.id.verify_pay);
        tap(R.id.iv_pay_search);
        // The search button opens a popup, and its manual-entry item asks for an order number in a
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_pay_hand).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_search_content)).setText("20240101001");
        dialog().findViewById(R.id.dialog_notice_sure).performClick();
        // Order 20240101001 loads with a total of 55.0, and the count view shows 2.
        StandIn.until(() -> text(main.getWindow().getDecorView(), R.id.tv_pay_allPrice).equals("55.0"));
        assertEquals("2", text(main.getWindow().getDecorView(), R.id.tv_pay_allNum));

        tap(R.id.tv_paySure);
        dialog().findViewById(R.id.ll_dialog_card).performClick();
        // a second quick payment, before the first is answered: each receipt is the order it paid
        main.findViewById(R.id.tv_paySure).performClick();
        dialog().findViewById(R.id.ll_dialog_card).performClick();
        assertEquals("消费成功", toast());
        // The receipt is complete once its trade-time line has been written.
        StandIn.until(() -> new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("交易时间"));
        String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The receipt carries the order number, the staff id 1002, the card number and one line
        // per goods item.
        assertTrue(printed, printed.contains("订单号:20240101001\n工号:1002\n卡号:A1B2C3D4\n观光车票      x2\n纪念徽章      x1"));

        tap(R.id.verify_order);
        ListView list = shownList(R.id.lvPayHistoryOrder);
        // The order just paid is the newest, at row 0 of the history.
        assertEquals("观光车票      x2\n纪念徽章      x1\n", text(list.getAdapter().getView(0, null, list), R.id.verify_title));
    }

    /** Counts the badge twice by its code, the totals showing 15.0 and 30.0. */
    private void countTwoBadges() throws Exception {
        // Each count adds one badge at 15.0, so the total reads 15.0 after the first and 30.0
        // after the second.
        for (String total : new String[] {"15.0", "30.0"}) {
            tap(R.id.inventory_hand);
            ((EditText) dialog().findViewById(R.id.dialog_search_content)).setText("6901234567939");
            dialog().findViewById(R.id.dialog_notice_sure).performClick();
            StandIn.until(() -> text(main.getWindow().getDecorView(), R.id.tv_allPrice).equals(total));
        }
        // Two badges are still one kind of goods, so the count view shows 1.
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.tv_allNum));
    }

    @Test
    public void anInventoryCountBecomesTheStockTheStockTabShows() throws Exception {
        logInToMain("MAIN_TAB_INVENTORY", "MAIN_TAB_KUCUN");
        tap(R.id.verify_inventory);
        countTwoBadges();
        tap(R.id.tv_inventorySure);
        dialog().findViewById(R.id.dialog_notice_sure).performClick();
        // Confirming the count reports success for 1 kind of goods.
        assertEquals("盘点成功，共1种商品", toast());

        tap(R.id.verify_kucun);
        ListView list = shownList(R.id.lv_kucun);
        // The stock list must show 5 goods; the badge is row 4, with the counted stock of 2.
        StandIn.until(() -> list.getAdapter().getCount() == 5);
        View badge = list.getAdapter().getView(4, null, list);
        assertEquals("纪念徽章", text(badge, R.id.tv_goods_name));
        assertEquals("库存:2", text(badge, R.id.tv_goods_stock));

        // the next count stops at the stock of 2: a third badge is refused and counts nothing
        tap(R.id.verify_inventory);
        countTwoBadges();
        tap(R.id.inventory_hand);
        ((EditText) dialog().findViewById(R.id.dialog_search_content)).setText("6901234567939");
        dialog().findViewById(R.id.dialog_notice_sure).performClick();
        // Earlier toasts are still present, so the test waits for this exact text instead of any
        // toast.
        StandIn.until(() -> "库存数量不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.tv_allNum));
        // The refused badge leaves the kind count at 1 and the total at 30.0.
        assertEquals("30.0", text(main.getWindow().getDecorView(), R.id.tv_allPrice));
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        open(Robolectric.buildActivity(Main.class));
        // The first back press only shows the "press again to exit" toast; the second one finishes
        // Main.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
