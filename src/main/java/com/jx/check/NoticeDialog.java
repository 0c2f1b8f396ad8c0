/*
 * Shows a centered confirm/cancel dialog for a message and forwards the button press to
 * onHttpCallBack. The constructor writes content and activity into static fields and then builds
 * the dialog from them. So each new instance replaces the shared state, and dissmissNoticeDialog
 * acts on the latest dialog.
 */
package com.jx.check;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class NoticeDialog {
 
    private static Dialog mWaitingDialog;
    private static TextView text;
    private static TextView text_msg;
    private static TextView cancle;
    private static TextView sure;
    private static String content;
    private static Activity activity;
 
    public NoticeDialog(String content, Activity activity, onHttpCallBack callBack) {
        this.content = content;
        this.activity = activity;
        showNoticeDialog(callBack);
    }
 
    public static void showNoticeDialog(final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notice, null);
        text = (TextView) view.findViewById(R.id.dialog_notice_content);
        text_msg = (TextView) view.findViewById(R.id.dialog_notice_msg);
        cancle = (TextView) view.findViewById(R.id.dialog_notice_cancle);
        sure = (TextView) view.findViewById(R.id.dialog_notice_sure);
        // For that one invalid-terminal-IP message the title asks to check the terminal IP. Other
        // messages keep the layout's title, and content always fills the body.
        if(content.equals("终端IP无效")){
            text.setText("请检查终端IP");

        }
        text_msg.setText(content);

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button dismisses first and then calls its callback; a back-key cancel,
                // allowed below, calls neither.
                mWaitingDialog.dismiss();
                callBack.onCancle();
            }
        });
 
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWaitingDialog.dismiss();
                callBack.onClick();
            }
        });
        mWaitingDialog.setContentView(view);
        Window window = mWaitingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        Display d = activity.getWindowManager().getDefaultDisplay();
        lp.gravity = Gravity.CENTER;
        lp.width = (int) (d.getWidth() * 0.8); //宽度为屏幕宽度的80%
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(R.color.transparent);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setCancelable(true);
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }
 
    /**
     * Requires showNoticeDialog to have run, since only it assigns mWaitingDialog.
     */
    public static void dissmissNoticeDialog() {
        if (mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }
    /**
     * onClick reports the confirm button and onCancle the cancel button; neither carries data.
     */
    public interface onHttpCallBack {
        void onClick();
        void onCancle();
    }
}
