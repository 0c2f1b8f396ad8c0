/*
 * Asks how many people to admit on one ticket, optionally showing the holder's photo. The
 * constructor keeps the maximum and the host activity in static fields and builds the dialog
 * immediately. The count sits in a TextView that starts at 1, changes through the plus and minus
 * buttons and takes focus after each change. Confirm validates the count against 1 and the maximum
 * before handing it to onHttpCallBack.onClick, and cancel dismisses the dialog and calls onCancle.
 * Since all fields are static, each new dialog replaces the one the dismiss method acts on.
 */
package com.jx.check;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * 类描述：检票dialog
 */
public class CheckNumberDialog2 {

    private static Activity activity;
    private static TextView cancle, sure, ticketInfo ,text;
    private static LinearLayout ll_num;
    private static ImageView ivCheckAdd, ivCheckReduce,ivHead;
    private static Dialog mWaitingDialog = null;
    private static Integer value;

    public CheckNumberDialog2(Integer value, String content, String headUrl, Activity activity, onHttpCallBack callBack) {
        this.value = value;
        this.activity = activity;
        showNoticeDialog(value, content, headUrl, callBack);
    }

    /**
     * Needs activity to be set first, as the constructor does, because inflation and Glide both
     * use it. value bounds the count, content fills the ticket info and headUrl chooses whether a
     * photo appears.
     */
    public static void showNoticeDialog(Integer value, String content, String headUrl, final onHttpCallBack callBack) {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_check_number2, null);
        text = (TextView) view.findViewById(R.id.dialog_notice_content);
        cancle = (TextView) view.findViewById(R.id.dialog_notice_cancle);
        sure = (TextView) view.findViewById(R.id.dialog_notice_sure);
        ticketInfo = (TextView) view.findViewById(R.id.dialog_notice_ticket_info);
        ll_num = (LinearLayout) view.findViewById(R.id.ll_num);
        text.setText("1");
        text.requestFocus();
        ticketInfo.setText(content);

        ivCheckAdd = (ImageView) view.findViewById(R.id.iv_check_add);
        ivCheckReduce = (ImageView) view.findViewById(R.id.iv_check_reduce);
        ivHead = (ImageView) view.findViewById(R.id.iv_head);

        if (value==1){
            ll_num.setVisibility(View.VISIBLE);
        }else {
            ll_num.setVisibility(View.VISIBLE);
        }

        // A photo loads only for a non-null, non-empty URL. Glide caches on disk, shows the
        // default head while loading and skips the fade-in. Otherwise the image view is removed
        // from the layout.
        if (headUrl!=null&&!headUrl.equals("")){
            ivHead.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(headUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.app_default_head)
                    .dontAnimate()
                    .into(ivHead);
        }else {
            ivHead.setVisibility(View.GONE);
        }

        ivCheckAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((text.getText().toString().trim() != null) && (!text.getText().toString().trim().equals(""))) {
                    // Plus stops when the count equals value: with value 2, "1" becomes "2", and
                    // the next tap shows the limit toast.
                    if (Integer.valueOf(text.getText().toString().trim()).equals(value)) {
                        Toast.makeText(activity, "不能超过可入园次数", Toast.LENGTH_SHORT).show();
                    } else {
                        text.setText("" + (Integer.valueOf(text.getText().toString().trim()) + 1));
                        text.requestFocus();
                    }
                } else {
                    Toast.makeText(activity, "入园人数不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ivCheckReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((text.getText().toString().trim() != null) && (!text.getText().toString().trim().equals(""))) {
                    // Minus stops at 1: "3" becomes "2", then "1", after which taps do nothing.
                    if (!text.getText().toString().trim().equals("1")) {
                        text.setText("" + (Integer.valueOf(text.getText().toString().trim()) - 1));
                        text.requestFocus();
                    }
                } else {
                    Toast.makeText(activity, "入园人数不能为空", Toast.LENGTH_SHORT).show();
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
                if ((text.getText().toString().trim() != null) && (!text.getText().toString().trim().equals(""))) {
                    // Confirm rechecks both bounds before closing. With value 4, a count of "4"
                    // dismisses the dialog and passes "4", while a count outside 1 to 4 only shows
                    // a toast and leaves the dialog open.
                    if (Integer.valueOf(text.getText().toString().trim()) < 1) {
                        Toast.makeText(activity, "入园人数至少一人", Toast.LENGTH_SHORT).show();
                    } else if (value < Integer.valueOf(text.getText().toString().trim())) {
                        Toast.makeText(activity, "不能超过可入园次数", Toast.LENGTH_SHORT).show();
                    } else {
                        mWaitingDialog.dismiss();
                        callBack.onClick(text.getText().toString().trim());
                    }
                } else {
                    Toast.makeText(activity, "入园人数不能为空", Toast.LENGTH_SHORT).show();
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
        // The dialog takes 90% of the screen width, e.g. 972 px on a 1080 px display.
        lp.width = (int) (display.getWidth() * 0.9); // 设置宽度
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(R.color.transparent);
        // Touches outside are ignored, but the back key still closes the dialog without calling
        // onCancle, which only the cancel button invokes.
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
     * onClick receives the validated count as trimmed text; onCancle runs only from the cancel
     * button.
     */
    public interface onHttpCallBack {
        void onClick(String number);

        void onCancle();
    }
}
