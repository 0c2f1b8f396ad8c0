/*
 * A modal spinner dialog that neither back nor an outside touch closes, so whoever shows it must
 * dismiss it on every path.
 */
package com.jx.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.jx.check.R;

/**
 * 加载中对话框：请求服务器时显示的转圈
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context, R.style.progress_dialog);
        setContentView(new ProgressBar(context));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
