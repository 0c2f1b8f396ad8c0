/*
 * Exercises VerifyFragment's modes through Main. The tests cover the default grid sale with its
 * receipt and refund, a scanned e-ticket, the receipt service on a printer that never answers, a
 * code answer that arrives after the tab was left, card balance and guide sign-in, and a bike
 * rental with its return. @Before gives each test a new printer file, starts the server and logs
 * in. start() picks the mode by setting Main's tab flags before setup(). Server state is read back
 * through AppContext in stock() and balance(), so the tests compare values before and after rather
 * than fixed counts.
 */
package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.common.ShareCookie;
import com.pridavan.android_verify_app.service.MyPrinterService;

import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The counter's modes of VerifyFragment, each through Main and the tab that gives it its main_type. */
@RunWith(RobolectricTestRunner.class)
public class VerifyFragmentTest {

    private AppContext app;
    private File printer;

    @Before
    public void logIn() throws Exception {
        // A new file per test means printed() sees only receipts written during this test.
        printer = File.createTempFile("printer", ".txt");
        System.setProperty("stub.printer.out", printer.getPath());
        StandIn.server();
        app = (AppContext) RuntimeEnvironment.getApplication();
        StandIn.logInAsLisi();
    }

    private Main main;

    /**
     * The unchecked cast lets callers assign to any View subtype. A wrong type fails with
     * ClassCastException at the call site.
     */
    private <T extends View> T view(int id) {
        return (T) main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The whole file is read on each call, so a poll sees everything written so far, not just new
     * text.
     */
    private String printed() throws Exception {
        return new String(Files.readAllBytes(printer.toPath()), StandardCharsets.UTF_8);
    }

    /** The server's stock of a good. */
    private int stock(String id) throws Exception {
        // Fetches the goods list with an empty code and 999, then looks for the matching P_id.
        // P_StockCount comes as a string and is parsed to an int.
        JSONArray goods = new JSONObject(app.getGoodsFromQRcode("", 999)).getJSONArray("data");
        for (int i = 0; i < goods.length(); i++) {
            if (goods.getJSONObject(i).getString("P_id").equals(id)) {
                return Integer.parseInt(goods.getJSONObject(i).getString("P_StockCount"));
            }
        }
        // An unknown id fails the test instead of returning a default stock.
        throw new AssertionError("no goods " + id);
    }

    private View row(int list, int position) {
        AdapterView<?> lv = view(list);
        // Builds a fresh view for the position from the adapter, independent of what is on screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    @Test
    public void sellsTwoGoodsOfTheGridPrintsTheReceiptThenRefundsTheOrder() throws Exception {
        // Stock is read before the sale so the checks below compare changes, 2 of P001 and 1 of
        // P002, rather than absolute counts.
        int water = stock("P001");
        int map = stock("P002");
        main = Robolectric.buildActivity(Main.class).setup().get();
        final AdapterView<?> grid = view(R.id.gv_sale);
        // The four grid goods and a pay status have to be loaded before items can be added.
        StandIn.until(() -> grid.getAdapter().getCount() == 4 && !ShareCookie.getPayStatus().isEmpty());

        // Two clicks on cell 0 and one on cell 1 give two cart lines and 3 units. At the receipt's
        // prices that is 2.0 + 2.0 + 5.0 = 9.0.
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(1);
        assertEquals(2, ((AdapterView<?>) view(R.id.lv_sale)).getAdapter().getCount());
        assertEquals("3", text(R.id.tv_sale_allNum));
        assertEquals("9.0", text(R.id.tv_sale_allPrice));

        view(R.id.tv_sale_sure).performClick();
        // Choosing the card option pays, which prints the receipt and changes stock.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialog_card).performClick();
        // The receipt is written in the background; the transaction-time line marks it complete.
        StandIn.until(() -> printed().contains("交易时间"));
        String receipt = printed();
        assertTrue(receipt, receipt.contains("工号:1002\n矿泉水      x2      ¥4.0\n景区地图      x1      ¥5.0\n合计:¥9.0\n"));
        // The order number starts after the four-character label 订单号: and runs to the end of its
        // line. It must appear in the history returned for "1" and is then used as the refund
        // search key.
        String order = receipt.substring(receipt.indexOf("订单号:") + 4, receipt.indexOf("\n", receipt.indexOf("订单号:")));
        assertTrue(app.getPayOrderHostory("1").contains(order));
        // Each sold unit is taken off server stock: P001 drops by 2 and P002 by 1.
        assertEquals(water - 2, stock("P001"));
        assertEquals(map - 1, stock("P002"));
        // The cart empties after the sale, but not at once, so the test waits for zero rows.
        StandIn.until(() -> ((AdapterView<?>) view(R.id.lv_sale)).getAdapter().getCount() == 0);

        view(R.id.verify_back_money).performClick();
        StandIn.until(() -> main.findViewById(R.id.lv_back_money) != null);
        ((EditText) view(R.id.et_back_money)).setText(order);
        view(R.id.tv_back_money_search).performClick();
        // Searching the refund tab by order number lists the order's two goods lines.
        StandIn.until(() -> ((AdapterView<?>) view(R.id.lv_back_money)).getAdapter().getCount() == 2);
        View waterRow = row(R.id.lv_back_money, 0);
        assertEquals("2", ((TextView) waterRow.findViewById(R.id.item_back_money_allnum)).getText().toString());
        // Row 0 was sold twice, so its limit is 2. Two taps reach it, and the third only shows the
        // not-enough toast (数量不足); the total below proves it added nothing.
        waterRow.findViewById(R.id.item_back_money_add).performClick();
        waterRow.findViewById(R.id.item_back_money_add).performClick();
        waterRow.findViewById(R.id.item_back_money_add).performClick();
        assertEquals("数量不足", ShadowToast.getTextOfLatestToast());
        row(R.id.lv_back_money, 1).findViewById(R.id.item_back_money_add).performClick();
        // Refund total 2 x 2.0 + 1 x 5.0 = 9.0, the whole order.
        assertEquals("9.0", text(R.id.tv_back_money_allPrice));

        view(R.id.tv_back_money_sure).performClick();
        // Refunding every line brings the fully-refunded toast, restores both stocks to their
        // starting values and empties the refund list.
        StandIn.until(() -> "订单已全部退款".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(water, stock("P001"));
        assertEquals(map, stock("P002"));
        assertEquals(0, ((AdapterView<?>) view(R.id.lv_back_money)).getAdapter().getCount());
    }
    /**
     * Sets all four flags from one name, so any other name leaves them all false. "rent" turns on
     * both the rent and the back tab. The flags are set between get() and setup() so they are in
     * place when the lifecycle runs.
     */
    private Main start(String tab) {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        main = controller.get();
        main.MAIN_TAB_VERIFT = "verify".equals(tab);
        main.MAIN_TAB_SEARCH = "search".equals(tab);
        main.MAIN_TAB_RENT = "rent".equals(tab);
        main.MAIN_TAB_BACK = "rent".equals(tab);
        controller.setup();
        return main;
    }

    @Test
    public void aScannedETicketGoesToTheConfirmScreen() throws Exception {
        start("verify");
        // The scan area starts CaptureActivity for a result with request code 1211. The result is
        // then delivered by hand with result_type 1 and the scanned code.
        view(R.id.verify_scan_layout).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1211, scan.requestCode);
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_type", 1).putExtra("result_string", "880087654321"));
        // the started activities are a stack, with the scan screen at the bottom
        StandIn.until(() -> shadowOf(main).peekNextStartedActivity().getComponent().getClassName().equals(VerifyConfirmActivity.class.getName()));
        // getNextStartedActivity takes the top entry, the confirm screen. Its consumes extra is a
        // list whose first ticket carries the scanned number and a valid size of 2.
        Intent confirm = shadowOf(main).getNextStartedActivity();
        GdsConsume ticket = ((List<GdsConsume>) confirm.getSerializableExtra("consumes")).get(0);
        assertEquals("880087654321", ticket.getEticket());
        assertEquals(2, ticket.getValidSize());
    }

    /** The PRINTER_MSG broadcasts so far, an error marked with "!". */
    private String printerMsgs() {
        StringBuilder msgs = new StringBuilder();
        // a copy: the service's thread sends while the test reads
        for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            // Each message is followed by |, and an error gets ! before it. For example, a print
            // that fails adds 正在打印小票...|打印错误!|.
            if (i != null && MyPrinterService.PRINTER_MSG.equals(i.getAction())) {
                msgs.append(i.getStringExtra("msg")).append(i.getBooleanExtra("isError", false) ? "!" : "").append('|');
            }
        }
        return msgs.toString();
    }

    /** The receipt service that a verified e-ticket starts, on the ww808 terminal whose serial printer it drives; this printer never answers its status query. */
    @Test
    public void theReceiptServiceReportsAStartWithoutTicketAndAPrinterNeverReady() throws Exception {
        // The product is set before the service is created, so the service sees it from its first
        // call.
        ShadowBuild.setProduct("ww808_emmc");
        // This first start has no consumes extra, and the test expects an error message, with the
        // last one marked as an error.
        Robolectric.buildService(MyPrinterService.class, new Intent()).create().startCommand(0, 1);
        StandIn.until(() -> printerMsgs().contains("打印错误:"));
        assertTrue(printerMsgs().endsWith("!|"));

        GdsConsume ticket = new GdsConsume();
        ticket.setName("成人票");
        ticket.setNum("880087654321");
        ticket.setCurrNo("880087654321");
        // The messages so far are kept, so the second start is judged only by what it adds.
        String before = printerMsgs();
        Robolectric.buildService(MyPrinterService.class, new Intent().putExtra("consumes", ticket).putExtra("rePrint", false))
                .create().startCommand(0, 2);
        Thread.sleep(10000); // the wait for the printer's ready answer
        // The test waits for more than the printing message alone, that is, for whatever follows
        // it.
        StandIn.until(() -> printerMsgs().length() > before.length() + "正在打印小票...|".length());
        // Exactly two messages are added: the printing message and then the error marked with !.
        assertEquals(before + "正在打印小票...|打印错误!|", printerMsgs());
    }

    @Test
    public void aCodeQueryAnsweredAfterTheUserLeftTheTabOpensNothing() throws Exception {
        start("verify");
        ((EditText) view(R.id.verify_input_code)).setText("880087654321");
        // Submitting the typed code starts the query and shows a wait dialog. The short sleep
        // gives the query time to start before that dialog is canceled.
        view(R.id.btn_digit_verify).performClick();
        Thread.sleep(100);
        // the answer waits on the main looper while the user cancels the wait and opens another tab
        ShadowDialog.getLatestDialog().cancel();
        view(R.id.verify_footer_setting).performClick();
        // executePendingTransactions carries out the tab switch now, so the fragment has already
        // left when the looper delivers the answer.
        main.getSupportFragmentManager().executePendingTransactions();
        Thread.sleep(300);
        // Idling the main looper runs the queued answer. No activity may be started as a result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void readsACardsBalanceAndAGuidesSignInByCardOrPickedCustomer() throws Exception {
        // The card id is a system property, cleared in finally even when an assert fails.
        System.setProperty("stub.rfcard", "0E9F5A21");
        try {
            start("search");
            StandIn.until(() -> text(R.id.tv_yue).startsWith("余额"));
            // The balance is shown with ¥ and two decimals, and the card line carries both the id
            // and the holder's name.
            assertEquals("余额:¥79.50", text(R.id.tv_yue));
            assertTrue(text(R.id.tv_search_card).startsWith("卡号:0E9F5A21\n姓名:吴磊"));

            view(R.id.tv_search_guide).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Ticking cb_card switches to typing a card. Card JD0009 has no sign-in, so the info
            // shows 没有签到信息.
            dialog.findViewById(R.id.cb_card).performClick();
            ((EditText) dialog.findViewById(R.id.et_card)).setText("JD0009");
            dialog.findViewById(R.id.dialog_sale_sure).performClick();
            StandIn.until(() -> text(R.id.tv_search_info).equals("没有签到信息"));

            view(R.id.tv_search_guide).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_search).performClick();
            // The member pick is followed by hand. The started intent builds
            // SearchMemberInfoActivity, and clicking its first row sends that member back to the
            // guide screen.
            Intent pick = shadowOf(main).getNextStartedActivity();
            SearchMemberInfoActivity members = Robolectric.buildActivity(SearchMemberInfoActivity.class, pick).setup().get();
            final AdapterView<?> list = (AdapterView<?>) members.findViewById(R.id.lv_member);
            StandIn.until(() -> list.getAdapter().getCount() == 4);
            shadowOf(list).performItemClick(0);
            StandIn.until(() -> text(R.id.tv_search_info).startsWith("导游:陈导"));
            // The info then lists the guide's agency, card JD0001 and a group size of 25, one per
            // line.
            assertTrue(text(R.id.tv_search_info).contains("旅行社:阳光旅行社\n监督卡:JD0001\n人数:25\n"));
        } finally {
            System.clearProperty("stub.rfcard");
        }
    }

    /** What a one-card has left, on the server. */
    private String balance(String card) throws Exception {
        // Calls searchIC with 1002 and the card, and returns the total balance as a string.
        // Callers parse it to double.
        return app.searchIC("1002", card).getData().getTotalBalancePrices();
    }

    @Test
    public void rentsTwoBikesToTheCardReadThenTakesThemBack() throws Exception {
        // Stock and balance are read first so the checks compare changes.
        int bikes = stock("P004");
        String before = balance("A1B2C3D4");
        System.setProperty("stub.rfcard", "A1B2C3D4");
        try {
            start("rent");
            view(R.id.verify_rent).performClick();
            StandIn.until(() -> main.findViewById(R.id.lv_rent) != null
                    && ((AdapterView<?>) view(R.id.lv_rent)).getAdapter().getCount() == 1 && text(R.id.tv_rent_card).equals("卡号:A1B2C3D4"));
            View bike = row(R.id.lv_rent, 0);
            // Two taps give two bikes at 460.0 in all, and that amount is taken from the card.
            bike.findViewById(R.id.item_pAdd).performClick();
            bike.findViewById(R.id.item_pAdd).performClick();
            assertEquals("460.0", text(R.id.tv_rent_allPrice));
            view(R.id.tv_rent_sure).performClick();
            StandIn.until(() -> "租赁成功，扣款¥460.00".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(bikes - 2, stock("P004"));
            // Balances are compared as doubles within 0.001, so formatting differences do not
            // matter.
            assertEquals(Double.parseDouble(before) - 460, Double.parseDouble(balance("A1B2C3D4")), 0.001);

            view(R.id.verify_back).performClick();
            StandIn.until(() -> main.findViewById(R.id.lv_back) != null && ((AdapterView<?>) view(R.id.lv_back)).getAdapter() != null
                    && ((AdapterView<?>) view(R.id.lv_back)).getAdapter().getCount() == 2);
            // The return list has one row per rented bike, each showing a ¥200.00 deposit.
            assertTrue(((TextView) row(R.id.lv_back, 0).findViewById(R.id.tv_rent_ymoney)).getText().toString().equals("押金:¥200.00"));
            View first = row(R.id.lv_back, 0);
            first.findViewById(R.id.cb_back).performClick();
            AdapterView<?> back = view(R.id.lv_back);
            // the ticked row, scrolled off and reused for the other bike, shows that bike unticked
            assertFalse(((CheckBox) back.getAdapter().getView(1, first, back).findViewById(R.id.cb_back)).isChecked());
            // Ticking row 1 as well returns both bikes, after which there is nothing left to
            // return.
            row(R.id.lv_back, 1).findViewById(R.id.cb_back).performClick();
            view(R.id.tv_back_sure).performClick();
            StandIn.until(() -> "没有未归还的租赁".equals(ShadowToast.getTextOfLatestToast()));
            // Both bikes go back into stock. The balance check that follows nets 460 charged minus
            // 2 x 200 deposits returned, so 60 stays charged.
            assertEquals(bikes, stock("P004"));
            // the deposits come back, the rent stays paid
            assertEquals(Double.parseDouble(before) - 60, Double.parseDouble(balance("A1B2C3D4")), 0.001);
        } finally {
            System.clearProperty("stub.rfcard");
        }
    }
}
