/*
 * Shows a dialog with today's date and a field for a headcount, and passes a valid count to the
 * caller as text. The constructor stores the activity in a static field before calling
 * showNoticeDialog, which reads it. Confirm validates the trimmed input: empty text, or a value
 * that is not a positive int, shows a toast and keeps the dialog open. Otherwise the callback runs
 * and the dialog closes. Cancel and the back key close it without calling back.
 */
package com.jx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jx.check.R;

import common.CommUtil;

public class TianbaoDialog {

    private static Activity activity;

    private static Dialog mWaitingDialog;
    private static TextView tvSure;
    private static TextView tvCancle;
    private static TextView tvDate;
    private static EditText etPeople;
    private static Integer value;

    public TianbaoDialog(Activity activity, onHttpCallBack callBack){
        this.activity=activity;
        showNoticeDialog(callBack);
    }

    public static void showNoticeDialog(final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_tianbao, null);
        tvSure = (TextView) view.findViewById(R.id.tv_tb_sure);
        tvCancle = (TextView) view.findViewById(R.id.tv_tb_cancle);
        tvDate = (TextView) view.findViewById(R.id.tv_tb_date);
        // The current time in milliseconds is passed as a decimal string together with the pattern
        // yyyy-MM-dd.
        tvDate.setText("日期:"+ CommUtil.SetTimeType(System.currentTimeMillis()+"","yyyy-MM-dd"));
        etPeople = (EditText) view.findViewById(R.id.et_tb_people);


        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = etPeople.getText().toString().trim();
                if(number.equals("")){
                    Toast.makeText(activity, "请先填报人数", Toast.LENGTH_SHORT).show();
                    return;

                }else {
                    // valueOf throws NumberFormatException for text that is not an integer or is
                    // beyond int range; such text counts as an incorrect number.
                    Integer people;
                    try {
                        people = Integer.valueOf(number);
                    } catch (NumberFormatException e) {
                        people = 0;
                    }
                    // For example, "12" gives 12 and passes; "0" or "-3" fail here; "abc" and
                    // "99999999999" become 0 and fail.
                    if (people <= 0){
                        Toast.makeText(activity, "填报人数不正确", Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        // The trimmed text is passed unchanged, not the parsed value, so "007"
                        // arrives as "007" and "+5" as "+5".
                        callBack.onClick(number);
                        // Unlike the other dialogs shown, this one runs the callback before
                        // dismissal.
                        mWaitingDialog.dismiss();
                    }
                }
            }
        });
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWaitingDialog.dismiss();
            }
        });

        mWaitingDialog.setContentView(view);

        // 获得当前窗体
        final Window window = mWaitingDialog.getWindow();
        // 获得窗体的属性
        WindowManager.LayoutParams params = window.getAttributes();

        Display display = activity.getWindowManager().getDefaultDisplay();
        // 设置窗体宽度为屏幕宽度的80%
        params.gravity = Gravity.CENTER;
        params.width = (int) (display.getWidth() * 0.80);
        // 将属性设置给窗体
        window.setAttributes(params);

        window.setBackgroundDrawableResource(R.color.transparent);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setCancelable(true);
        if (!mWaitingDialog.isShowing())
            mWaitingDialog.show();
    }

    public static void dissmissNoticeDialog() {

        // This needs a prior showNoticeDialog; mWaitingDialog starts null.
        if (mWaitingDialog.isShowing())
            mWaitingDialog.dismiss();
    }

    public interface onHttpCallBack {

        void onClick(String number);
    }

}
