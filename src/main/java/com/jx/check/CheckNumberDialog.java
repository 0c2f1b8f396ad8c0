/*
 * Asks how many people to admit on one ticket. The constructor stores the allowed maximum and the
 * host activity in static fields and builds the dialog at once. Plus and minus buttons step a
 * count that starts at 1, and the confirm button checks it against 1 and the maximum before
 * passing it as text to onHttpCallBack.onClick. The cancel button dismisses the dialog and calls
 * onCancle. Because the views and dialog are static, each new dialog replaces the one that
 * dissmissNoticeDialog acts on.
 */
package com.jx.check;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 *类描述：检票dialog
 */
public class CheckNumberDialog {

    private static Activity activity;
    private static TextView cancle,sure, ticketInfo;
    private static EditText text;
    private static ImageView ivCheckAdd,ivCheckReduce;
    private static Dialog mWaitingDialog = null;
    private static Integer value;
    public CheckNumberDialog(Integer value,String content,Activity activity, onHttpCallBack callBack) {
        this.value = value;
        this.activity = activity;
        showNoticeDialog(value,content,callBack);
    }

    /**
     * Needs activity to be set first, as the constructor does, since the layout is inflated from
     * it. value is the upper bound the listeners check, and content is shown as the ticket info.
     */
    public static void showNoticeDialog(Integer value,String content,final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_check_number, null);
        text = (EditText) view.findViewById(R.id.dialog_notice_content);
        cancle = (TextView) view.findViewById(R.id.dialog_notice_cancle);
        sure = (TextView) view.findViewById(R.id.dialog_notice_sure);
        ticketInfo = (TextView) view.findViewById(R.id.dialog_notice_ticket_info);
        text.setText("1");
        ticketInfo.setText(content);

        ivCheckAdd = (ImageView) view.findViewById(R.id.iv_check_add);
        ivCheckReduce = (ImageView) view.findViewById(R.id.iv_check_reduce);

        ivCheckAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plus stops only when the count equals value: with value 3, "2" becomes "3", and
                // a further tap on "3" shows the limit toast.
                if ((text.getText().toString().trim() != null)&&(!text.getText().toString().trim().equals(""))){
                    if (Integer.valueOf(text.getText().toString().trim()).equals(value)){
                        Toast.makeText(activity,"不能超过可入园次数",Toast.LENGTH_SHORT).show();
                    }else {
                        text.setText(""+(Integer.valueOf(text.getText().toString().trim())+1));
                    }
                }else {
                    Toast.makeText(activity,"入园人数不能为空",Toast.LENGTH_SHORT).show();
                }
            }
        });
        ivCheckReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((text.getText().toString().trim() != null)&&(!text.getText().toString().trim().equals(""))){
                    // Minus never goes below 1: "2" becomes "1", and a tap on "1" does nothing.
                    if (!text.getText().toString().trim().equals("1")){
                        text.setText(""+(Integer.valueOf(text.getText().toString().trim())-1));
                    }
                }else {
                    Toast.makeText(activity,"入园人数不能为空",Toast.LENGTH_SHORT).show();
                }
            }
        });



        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWaitingDialog.dismiss();
                callBack.onCancle();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((text.getText().toString().trim() != null)&&(!text.getText().toString().trim().equals(""))){
                    // The count is editable text, so confirm rechecks both bounds. With value 2,
                    // "0" and "3" each show a toast and keep the dialog open, while "2" dismisses
                    // it and sends "2".
                    if (Integer.valueOf(text.getText().toString().trim())<1){
                        Toast.makeText(activity,"入园人数至少一人",Toast.LENGTH_SHORT).show();
                    }else if(value<Integer.valueOf(text.getText().toString().trim())){
                        Toast.makeText(activity,"不能超过可入园次数",Toast.LENGTH_SHORT).show();
                    }else {
                        mWaitingDialog.dismiss();
                        callBack.onClick(text.getText().toString().trim());
                    }
                }else {
                    Toast.makeText(activity,"入园人数不能为空",Toast.LENGTH_SHORT).show();
                }
            }
        });
        mWaitingDialog.setContentView(view);
        Window window = mWaitingDialog.getWindow();
        // 获得window窗口的属性
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        // 获取屏幕宽、高
        Display display = activity.getWindowManager().getDefaultDisplay();
        lp.gravity = Gravity.CENTER;// 居中
        // The dialog takes 80% of the screen width, e.g. 864 px on a 1080 px display.
        lp.width = (int) (display.getWidth() * 0.8); // 设置宽度
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(R.color.transparent);
        // Touches outside are ignored, but the back key still closes the dialog. That path does
        // not call onCancle, which only the cancel button invokes.
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setCancelable(true);
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }

    /**
     * Reads mWaitingDialog, so it relies on showNoticeDialog having run first.
     */
    public static void dissmissNoticeDialog() {
        if (mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * onClick receives the confirmed count as trimmed text; onCancle runs only from the cancel
     * button.
     */
    public interface onHttpCallBack {
        void onClick(String number);
        void onCancle();
    }
}
