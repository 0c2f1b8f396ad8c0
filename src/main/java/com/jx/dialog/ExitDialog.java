/*
 * Shows a centred two-button notice whose message is the caller's content string, and runs the
 * callback only when the confirm button is pressed. The constructor stores content and activity in
 * static fields and then calls showNoticeDialog, which reads them. The dialog and its views are
 * static too, so a new notice replaces the references to the previous one.
 */
package com.jx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jx.check.R;

public class ExitDialog {

    private static Dialog mWaitingDialog;
    private static Activity activity;
    private static TextView text;
    private static TextView cancle;
    private static TextView text_msg;
    private static TextView sure;
    private static String content;

    public ExitDialog(String content, Activity activity, onHttpCallBack callBack){
        this.content=content;
        this.activity=activity;
        showNoticeDialog(callBack);
    }

    public static void showNoticeDialog(final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notice, null);
        text = (TextView) view.findViewById(R.id.dialog_notice_content);
        text_msg = (TextView) view.findViewById(R.id.dialog_notice_msg);
        cancle = (TextView) view.findViewById(R.id.dialog_notice_cancle);
        sure = (TextView) view.findViewById(R.id.dialog_notice_sure);
        // content must be non-null, since equals is called on it.
        if(content.equals("终端IP无效")){
            text.setText("请检查终端IP");
        }
        // The content view is hidden, so only text_msg shows text to the user.
        text.setVisibility(View.GONE);
        text_msg.setText(content);
        cancle.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Cancel only closes the dialog; the caller is not told.
                mWaitingDialog.dismiss();

            }
        });
        sure.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mWaitingDialog.dismiss();

                // The callback runs after dismissal, with no arguments.
                callBack.onClick();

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
        // For example, a 1080-pixel-wide display gives 864 pixels.
        params.width = (int) (display.getWidth() * 0.80);
        // 将属性设置给窗体
        window.setAttributes(params);

        window.setBackgroundDrawableResource(R.color.transparent);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setCancelable(true);
        if (!mWaitingDialog.isShowing())
            mWaitingDialog.show();
    }

    /**
     * This needs a prior showNoticeDialog; mWaitingDialog starts null.
     */
    public static void dissmissNoticeDialog() {

        if (mWaitingDialog.isShowing())
            mWaitingDialog.dismiss();
    }

    public interface onHttpCallBack {

        void onClick();
    }

}
