/*
 * Shows one day's consumption records for the stored user id: today's on creation, then any
 * earlier or current date picked on the calendar. Records are fetched on a worker thread and
 * handed to a main-thread Handler with what 1 for data, 0 for the server's message and -1 for an
 * exception, then shown through a fresh VerifyHistoryAdapter. A receiver for printer broadcasts
 * toasts their message and stops MyPrinterService on error; onDestroy stops the service and
 * unregisters the receiver.
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.AppManager;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.adapter.VerifyHistoryAdapter;
import com.pridavan.android_verify_app.bean.SpendRecordEntity;
import com.pridavan.android_verify_app.calendar.doim.CalendarViewBuilder;
import com.pridavan.android_verify_app.calendar.doim.CustomDate;
import com.pridavan.android_verify_app.calendar.widget.CalendarView;
import com.pridavan.android_verify_app.calendar.widget.CalendarViewPagerLisenter;
import com.pridavan.android_verify_app.calendar.widget.CustomViewPagerAdapter;
import com.jx.util.SpFile;
import com.pridavan.android_verify_app.service.MyPrinterService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// 消费记录
public class VerifyHistoryActivity extends BaseActivity implements
        View.OnClickListener, CalendarView.CallBack {

    private ImageView back;

    private ViewPager viewPager;

    /**
     * Five calendar views from the builder, paged by viewPager through CustomViewPagerAdapter.
     */
    private CalendarView[] views;

    private String validSize = "0";

    private String childSize = "0";

    private ListView lvHistory;

    private ProgressDialog progressDialog;

    private List<SpendRecordEntity.SpendRecordBean> consumes;

    private TextView couponVerifyDate;

    private TextView couponVerifyNum;

    private TextView calendarIcon;

    private LinearLayout calendarBody;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    private CalendarViewBuilder builder = new CalendarViewBuilder();

    public static final String MAIN_ACTIVITY_CLICK_DATE = "main_click_date";

    private VerifyHistoryAdapter verifyHistoryAdapter;

    /**
     * Last date clicked, kept by clickDate.
     */
    private CustomDate mClickDate;

    /**
     * Set only after the first load has started, so clickDate ignores clicks that come before the
     * views are ready.
     */
    private boolean initViewOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape gets the fullscreen window and verify_history2; portrait gets verify_history.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("info", "landscape");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.verify_history2);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("info", "portrait");
            setContentView(R.layout.verify_history);
        }

        // Registered here and unregistered in onDestroy.
        receiver = new PrinterBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.lvxiaobao.PrinterMsg");
        registerReceiver(receiver, intentFilter);
        findViewbyId();
    }

    private void findViewbyId() {

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // This activity is passed as the CallBack, so date clicks on any of the views reach
        // clickDate.
        views = builder.createMassCalendarViews(VerifyHistoryActivity.this, 5,
                this);

        back = (ImageView) findViewById(R.id.back);

        lvHistory = (ListView) findViewById(R.id.lvHistory);

        couponVerifyDate = (TextView) findViewById(R.id.coupon_verify_date);
        couponVerifyNum = (TextView) findViewById(R.id.coupon_verify_num);
        calendarIcon = (TextView) findViewById(R.id.calendar_icon);

        calendarBody = (LinearLayout) findViewById(R.id.calendar_body);

        CustomViewPagerAdapter<CalendarView> viewPagerAdapter;
        viewPagerAdapter = new CustomViewPagerAdapter<>(views);

        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(498);

        viewPager.setOnPageChangeListener(new CalendarViewPagerLisenter(
                viewPagerAdapter));

        // Today's records load first, in the yyyy-MM-dd form that sdf writes.
        loadHistoryData(sdf.format(new Date()));

        initViewOk = true;

        back.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);
    }

    /**
     * The date string is both sent with the request and shown in the heading; each load shows a
     * new dialog.
     */
    private void loadHistoryData(final String datetime) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载...");
        progressDialog.show();
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                if (msg.what == 1) {
                    SpendRecordEntity entity = (SpendRecordEntity) msg.obj;

                    couponVerifyDate.setText(datetime + " 消费记录");
                    // The list is replaced for every load, and a new adapter is set, so no rows
                    // from the previous day remain.
                    consumes = entity.getData();
                    couponVerifyNum.setText("共消费" + consumes.size() + "次");

                    if (consumes.size() == 0) {
                        Toast.makeText(VerifyHistoryActivity.this, "没有消费记录",
                                Toast.LENGTH_SHORT).show();
                    }
                    verifyHistoryAdapter = new VerifyHistoryAdapter(consumes,
                            VerifyHistoryActivity.this);
                    lvHistory.setAdapter(verifyHistoryAdapter);
                } else if (msg.what == 0) {
                    // 查询错误
                    Toast.makeText(VerifyHistoryActivity.this, msg.obj.toString(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(VerifyHistoryActivity.this, "数据加载异常",
                            Toast.LENGTH_SHORT).show();
                }

                super.handleMessage(msg);
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    AppContext appContext = (AppContext) getApplication();
                    // Sends the user id stored under "id" with the chosen date.
                    SpendRecordEntity result = appContext.searchSpendRecord(SpFile.getString("id"), datetime);
                    // errcode "00000" marks success; any other value hands its errmsg to the
                    // handler.
                    if (result.getErrcode().equals("00000")) {
                        msg.what = 1;
                        msg.obj = result;
                    } else {
                        msg.what = 0;
                        msg.obj = result.getErrmsg();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1; // 通知ui线程，加载异常
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        };
        thread.start();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back:
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.calendar_icon:
                // The calendar icon only toggles the calendar panel; choosing a date closes it
                // again.
                if (calendarBody.getVisibility() == View.VISIBLE) {
                    calendarBody.setVisibility(View.GONE);
                } else {
                    calendarBody.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    @Override
    public void clickDate(CustomDate date) {
        if (calendarBody != null) {
            calendarBody.setVisibility(View.GONE);
        }
        mClickDate = date;
        // Built without padding, for example month 3 and day 5 give "-3-5"; sdf still parses that.
        // The query below gets the padded form "-03-05".
        String datetime = date.year + "-" + date.month + "-" + date.day;

        if (initViewOk) {
            try {
                Date d1 = sdf.parse(datetime);
                // Formatting and parsing today drops the time, so the comparison is against
                // today's midnight; only later dates get the no-records toast, and today or
                // earlier load.
                Date d2 = sdf.parse(sdf.format(new Date()));
                if (d1.getTime() > d2.getTime()) {
                    Toast.makeText(VerifyHistoryActivity.this, "暂无消费记录",
                            Toast.LENGTH_SHORT).show();
                } else {
                    String month = date.month + "";
                    String day = date.day + "";
                    if (date.month < 10) {
                        month = "0" + date.month;
                    }
                    if (date.day < 10) {
                        day = "0" + date.day;
                    }
                    loadHistoryData(date.year + "-" + month + "-" + day);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onMesureCellHeight(int cellSpace) {
    }

    @Override
    public void changeDate(CustomDate date) {

    }

    private PrinterBroadcastReceiver receiver;

    /**
     * Stops the printer service and removes the receiver before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        Intent serivceIntent = new Intent(this, MyPrinterService.class);
        stopService(serivceIntent);
        unregisterReceiver(receiver);
        progressDialog.dismiss();
        super.onDestroy();
    }

    public class PrinterBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as an error, which also stops the printer service before the
            // message is shown.
            boolean isError = intent.getBooleanExtra("isError", true);
            if (isError) {// 若打印异常，则停止打印服务
                Intent serivceIntent = new Intent(VerifyHistoryActivity.this,
                        MyPrinterService.class);
                stopService(serivceIntent);
            }
            String msg = intent.getStringExtra("msg");
            Toast.makeText(VerifyHistoryActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
