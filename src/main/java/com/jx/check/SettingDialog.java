/*
 * Shows a centred settings dialog and hands the edited values back through onHttpCallBack. It is
 * pre-filled with a caller-supplied content string, the device and voice values held by
 * MyApplication, and the "check" flag from SpFile. The constructor stores content and activity in
 * static fields and then calls showNoticeDialog, which reads them, so calling showNoticeDialog
 * directly needs a prior construction. All views and the dialog live in static fields, so each new
 * dialog replaces the references of the one before.
 */
package com.jx.check;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jx.util.SpFile;

public class SettingDialog {

    private static Dialog mWaitingDialog;
    private static Activity activity;
    private static EditText text;
    private static EditText device;
    private static EditText voice;
    private static TextView cancle;
    private static TextView sure;
    private static CheckBox cb_check;
    private static String content;

    /**
     * The fields must be set before showNoticeDialog runs, because it reads activity and content
     * from these statics.
     */
    public SettingDialog(String content, Activity activity,onHttpCallBack callBack){
        this.content=content;
        this.activity=activity;
        showNoticeDialog(callBack);
    }


    public static void showNoticeDialog(final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_setting, null);
        text = (EditText) view.findViewById(R.id.dialog_setting_content);
        device = (EditText) view.findViewById(R.id.dialog_setting_device);
        voice = (EditText) view.findViewById(R.id.dialog_setting_voice);
        cancle = (TextView) view.findViewById(R.id.dialog_setting_cancle);
        sure = (TextView) view.findViewById(R.id.dialog_setting_sure);
        cb_check = (CheckBox) view.findViewById(R.id.cb_check);
        cb_check.setChecked(SpFile.getBoolean("check"));
        text.setText(content);
        device.setText(MyApplication.getAppContext().device);
        voice.setText(MyApplication.getAppContext().voice);
        cancle.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mWaitingDialog.dismiss();
                callBack.onCancle();

            }
        });
        sure.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mWaitingDialog.dismiss();
                // Both buttons dismiss first and then call back. Values are trimmed, so "  dev1 "
                // arrives as "dev1".
                callBack.onClick(SettingDialog.text.getText().toString().trim(),
                        SettingDialog.device.getText().toString().trim(),SettingDialog.voice.getText().toString().trim(),cb_check.isChecked());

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
        // For example, a 720-pixel-wide display gives (int)(720 × 0.80) = 576 pixels.
        params.width = (int) (display.getWidth() * 0.80);
        // 将属性设置给窗体
        window.setAttributes(params);

        window.setBackgroundDrawableResource(R.color.transparent);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        // The back key still closes the dialog, but only the cancel button calls onCancle.
        mWaitingDialog.setCancelable(true);
        if (!mWaitingDialog.isShowing())
            mWaitingDialog.show();
    }

    public static void dissmissNoticeDialog() {

        // This expects showNoticeDialog to have run at least once; before that mWaitingDialog is
        // null.
        if (mWaitingDialog.isShowing())
            mWaitingDialog.dismiss();
    }

    public interface onHttpCallBack {

        void onClick(String text, String device, String voice,boolean ischeck);

        void onCancle();
    }

}
