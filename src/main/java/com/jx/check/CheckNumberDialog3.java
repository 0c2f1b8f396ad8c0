/*
 * Shows a centered modal dialog where the operator picks how many people enter, from 1 up to a
 * given limit, beside an optional header image and an info text. The chosen count or a cancel goes
 * back through onHttpCallBack. The constructor stores the limit and activity in static fields and
 * then builds the dialog, so showNoticeDialog needs activity set first, and each new dialog
 * replaces the shared views. Plus and minus icons step the number in the text field, and the
 * confirm button checks it before dismissing.
 */
package com.jx.check;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class CheckNumberDialog3 {
 
    /**
     * All views and the dialog are static, so only the most recently built dialog is reachable
     * from dissmissNoticeDialog.
     */
    private static Dialog mWaitingDialog;
    private static EditText text;
    private static TextView cancle;
    private static TextView sure;
    private static TextView ticketInfo;
    private static LinearLayout ll_num;
    private static Activity activity;
    /**
     * Upper limit for the count, stored by the constructor; the click listeners use the value
     * parameter passed to showNoticeDialog instead.
     */
    private static Integer value;
    private static ImageView ivCheckAdd;
    private static ImageView ivCheckReduce;
    private static ImageView ivHead;
 
    public CheckNumberDialog3(Integer value,String content,String url, Activity activity, onHttpCallBack callBack) {
        CheckNumberDialog3.value = value;
        CheckNumberDialog3.activity = activity;
        showNoticeDialog(value, content,url, callBack);
    }
 
    /**
     * Builds a fresh Dialog from the layout on each call, wires the four click handlers, sizes the
     * window and shows it. It reads the static activity, so it must run after activity has been
     * set.
     */
    public static void showNoticeDialog(Integer value,String  content,String  url,final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_check_number2, null);
        text = (EditText) view.findViewById(R.id.dialog_notice_content);
        cancle = (TextView) view.findViewById(R.id.dialog_notice_cancle);
        sure = (TextView) view.findViewById(R.id.dialog_notice_sure);
        ticketInfo = (TextView) view.findViewById(R.id.dialog_notice_ticket_info);
        ll_num = (LinearLayout) view.findViewById(R.id.ll_num);
        // The count always starts at 1, the smallest value the confirm button accepts.
        text.setText("1");
        text.requestFocus();
        ticketInfo.setText(content);
        ivCheckAdd = (ImageView) view.findViewById(R.id.iv_check_add);
        ivCheckReduce = (ImageView) view.findViewById(R.id.iv_check_reduce);
        ivHead = (ImageView) view.findViewById(R.id.iv_head);
        // With a limit of 1 only one entry is possible, so the stepper row is hidden.
        if(value==1){
            //没有多人入园
            ll_num.setVisibility(View.GONE);
        }else{
            ll_num.setVisibility(View.VISIBLE);
        }
        // A null or empty URL hides the header image. Otherwise Glide loads it into ivHead,
        // caching on disk and showing the default head image until it arrives.
        if(url==null||url.equals("")){
            ivHead.setVisibility(View.GONE);
        }else {
            ivHead.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                   .placeholder(R.mipmap.app_default_head)
                    .dontAnimate()
                    .into(ivHead);
        }

        /**
         * 增加
         */
        ivCheckAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(text.getText().toString().trim()==null||text.getText().toString().trim().equals("")) {
                    Toast.makeText(activity, "入园人数不能为空", Toast.LENGTH_SHORT).show();
                }else {
                    // Stops only when the field equals the limit exactly. With limit 3, "2"
                    // becomes "3" and the next tap shows the over-limit toast. Larger values typed
                    // by hand are caught by the confirm check instead.
                    if(value.equals(Integer.valueOf(text.getText().toString().trim()))){
                        Toast.makeText(activity, "不能超过可入园次数", Toast.LENGTH_SHORT).show();
                    }else {
                        text.setText(""+ (Integer.valueOf(text.getText().toString().trim())+1));
                        text.requestFocus();
                        // Moves the cursor behind the new digits so further typing appends.
                        text.setSelection(text.getText().length());
                    }
                }
            }
        });
        /**
         * 减少
         */
        ivCheckReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(text.getText().toString().trim()==null||text.getText().toString().trim().equals("")) {
                    Toast.makeText(activity, "入园人数不能为空", Toast.LENGTH_SHORT).show();
                }else {
                    // At "1" the tap does nothing, so stepping never goes below one; otherwise,
                    // for example, "3" becomes "2".
                    if(text.getText().toString().trim().equals("1")){

                    }else {
                        text.setText(""+ (Integer.valueOf(text.getText().toString().trim())-1));
                        text.requestFocus();
                        text.setSelection(text.getText().length());
                    }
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
                // Checks run in order: empty, below 1, above the limit. Only a count in 1..value
                // reaches onClick, passed as the trimmed text; with limit 3, "2" sends "2".
                if(text.getText().toString().trim()==null||text.getText().toString().trim().equals("")) {
                    Toast.makeText(activity, "入园人数不能为空", Toast.LENGTH_SHORT).show();
                }else {
                    if(Integer.valueOf(text.getText().toString().trim())<1){
                        Toast.makeText(activity, "入园人数至少一人", Toast.LENGTH_SHORT).show();
                    }else {
                        if(value <Integer.valueOf(text.getText().toString().trim())){
                            Toast.makeText(activity, "不能超过可入园次数", Toast.LENGTH_SHORT).show();
                        }else {
                            mWaitingDialog.dismiss();
                            callBack.onClick(text.getText().toString().trim());
                        }
 
                    }
                }
 
            }
        });
        mWaitingDialog.setContentView(view);
        Window window = mWaitingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        Display d = activity.getWindowManager().getDefaultDisplay();
        lp.gravity = Gravity.CENTER;
        lp.width = (int) (d.getWidth() * 0.9); //宽度为屏幕宽度的90%
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(R.color.transparent);
        // Touches outside are ignored, but the back key still cancels the dialog, and that path
        // calls neither callback method.
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setCancelable(true);
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }
 
    public static void dissmissNoticeDialog() {
        // Needs showNoticeDialog to have run once, since mWaitingDialog is only assigned there.
        if (mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }
    /**
     * onClick receives the confirmed count as a string; onCancle fires only from the cancel
     * button.
     */
    public interface onHttpCallBack {
        void onClick( String number);
        void onCancle();
    }
}
