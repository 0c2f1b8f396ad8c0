package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;
import com.pridavan.android_verify_app.calendar.widget.CalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class VerifyHistoryActivityTest {

    private VerifyHistoryActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a day on the calendar page in view, turning back a page first when the day is in the month before. */
    private void tapDay(Calendar day) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Compares only the month, so this reaches at most one month back, enough for yesterday.
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, false);
        }
        // Before layout the width is 0, which would make every cell 0 wide.
        StandIn.until(() -> pager.getWidth() > 0);
        CalendarView page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager keeps neighbour pages as children too. The page in view is the one whose
            // left edge equals the scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = (CalendarView) pager.getChildAt(i);
            }
        }
        // The page's month is 1-based, while Calendar.MONTH is 0-based.
        assertEquals(day.get(Calendar.MONTH) + 1, page.getShowMonth().month);
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Column of the 1st (DAY_OF_WEEK Sunday=1 gives column 0) plus day-1. For a month starting
        // on Wednesday (4), day 10 is cell 3+9=12: row 1, column 5.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
        // Cell sizes must match the calendar's own layout, integer division included. For a 700 px
        // page, cells are 100 wide and 75 high.
        float cellWidth = page.getWidth() / 7;
        float cellHeight = (int) cellWidth * 3 / 4;
        float x = (cell % 7) * cellWidth + cellWidth / 2;
        float y = (cell / 7) * cellHeight + cellHeight / 2;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make a tap on that cell.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void listsTheDaysConsumptionsPicksAnotherDayAndReprints() throws Exception {
        File out = File.createTempFile("printer", ".txt");
        System.setProperty("stub.printer.out", out.getPath());
        StandIn.server();
        // visible() lays the views out, which tapDay needs for widths.
        activity = Robolectric.buildActivity(VerifyHistoryActivity.class).setup().visible().get();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(Calendar.getInstance().getTime());
        // The day's records load after setup, so the test waits for the count.
        StandIn.until(() -> text(R.id.coupon_verify_num).length() > 0);
        assertEquals(today + " 消费记录", text(R.id.coupon_verify_date));
        assertEquals("共消费1次", text(R.id.coupon_verify_num));
        ListView list = (ListView) activity.findViewById(R.id.lvHistory);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("订单号:C202401010001\n卡号：A1B2C3D4\n消费金额：35.00元\n收银员：张三\n消费时间：" + today + " 11:20:00",
                ((TextView) row.findViewById(R.id.verify_title)).getText().toString());

        row.findViewById(R.id.verify_record_reprint).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The print uses a full-width colon after 订单号, where the row shows ':'.
        StandIn.until(() -> new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8)
                .contains("订单号：C202401010001\n卡号：A1B2C3D4\n消费金额：35.00元"));

        activity.findViewById(R.id.calendar_icon).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calendar_body).getVisibility());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        tapDay(yesterday);
        String day = sdf.format(yesterday.getTime());
        StandIn.until(() -> text(R.id.coupon_verify_date).startsWith(day));
        StandIn.until(() -> text(R.id.coupon_verify_num).equals("共消费2次"));
        // Picking a day hides the calendar again.
        assertEquals(View.GONE, activity.findViewById(R.id.calendar_body).getVisibility());
    }

    @Test
    public void closingWhileTheDayLoadsTakesItsProgressDialogAlong() throws Exception {
        StandIn.server();
        // create() alone leaves the day loading when destroy() comes. getLatestDialog() gives null
        // and fails the test if no progress dialog was shown.
        ActivityController<VerifyHistoryActivity> controller = Robolectric.buildActivity(VerifyHistoryActivity.class).create();
        controller.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
