/*
 * Opens the settlement tab and waits for its info text, which must show no previous settlement and
 * a sales count. It then settles with a remark. The checks are the success toast, a
 * last-settlement line that now starts with today's date, and a refund amount of 0.00. info reads
 * tv_account_info, which exists only after the tab has been clicked.
 */
package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The settlement tab (flag MAIN_TAB_JIEZHANG on): what the cashier took, then settled. */
@RunWith(RobolectricTestRunner.class)
public class UpAccountFragmentTest {

    @Test
    public void showsTheTakingsAndSettles() throws Exception {
        StandIn.server();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        final Main main = controller.get();
        main.MAIN_TAB_JIEZHANG = true;
        controller.setup();
        main.findViewById(R.id.verify_jiezhang).performClick();
        // The view is waited for as well as its text, since findViewById returns null until the
        // tab has loaded.
        StandIn.until(() -> main.findViewById(R.id.tv_account_info) != null && info(main).startsWith("上次结账:无\n"));
        assertTrue(info(main), info(main).contains("\n销售笔数:"));

        // Today as yyyy-MM-dd in the default time zone. The info line must start with this once
        // settlement succeeds; a run across midnight could see a different date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ((EditText) main.findViewById(R.id.et_account_remark)).setText("早班");
        main.findViewById(R.id.tv_account_sure).performClick();
        // The toast and the new date are waited for together, since the info text is refreshed
        // after the settle call.
        StandIn.until(() -> "结账成功".equals(ShadowToast.getTextOfLatestToast()) && info(main).startsWith("上次结账:" + today));
        assertTrue(info(main), info(main).contains("\n退款金额:0.00\n"));
    }

    private static String info(Main main) {
        return ((TextView) main.findViewById(R.id.tv_account_info)).getText().toString();
    }
}
