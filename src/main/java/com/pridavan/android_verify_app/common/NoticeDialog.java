/*
 * Shows one centred dialog with a message, a cancel label and a confirm button, and reports the
 * choice through onHttpCallBack. All state is static, so each construction overwrites the text,
 * activity and dialog of the previous one. The constructor shows the dialog at once.
 */
package com.pridavan.android_verify_app.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;

public class NoticeDialog {
	private static Dialog mWaitingDialog;
	private static TextView text, cancle, sure;
	private static String content;
	private static String content_cancal;
	private static Activity activity;

	public NoticeDialog(String content, String content_cancal,
						Activity activity, onHttpCallBack onHttpCallBack) {
		super();
		// Writing the statics through this is what lets the static showNoticeDialog read them;
		// calling it before any construction uses null fields.
		this.content = content;
		this.content_cancal = content_cancal;
		this.activity = activity;
		this.showNoticeDialog(onHttpCallBack);
	}

	public static void showNoticeDialog(final onHttpCallBack callBack) {

		mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_notice, null);
		text = (TextView) view.findViewById(R.id.dialog_notice_content);
		cancle = (TextView) view.findViewById(R.id.dialog_notice_cancle);
		sure = (TextView) view.findViewById(R.id.dialog_notice_sure);
		text.setText(content);
		cancle.setText(content_cancal);

		// 取消与确定的点击事件
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismiss runs before the callback, so the callback can safely build another
				// dialog.
				mWaitingDialog.dismiss();
				callBack.onCancle();

			}
		});

		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mWaitingDialog.dismiss();
				callBack.onClick();

			}
		});
		mWaitingDialog.setContentView(view);
		Window window = mWaitingDialog.getWindow();
		LayoutParams params = window.getAttributes();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// 设置显示方向和大小
		params.gravity = Gravity.CENTER;
		// Width is 80% of the display width; for example, 1080 px gives 864.
		params.width = (int) (display.getWidth() * (0.8));
		window.setAttributes(params);
		window.setBackgroundDrawableResource(R.color.transparent);

		mWaitingDialog.setCanceledOnTouchOutside(false);
		// The back key still cancels the dialog, and that path calls neither callback.
		mWaitingDialog.setCancelable(true);

		// 显示
		if (!mWaitingDialog.isShowing()) {
			mWaitingDialog.show();
		}
	}

	public interface onHttpCallBack {
		public void onCancle();

		public void onClick();
	}

	/**
	 * Throws a NullPointerException if no dialog was ever created.
	 */
	public static void dissmissNoticeDialog() {
		if (mWaitingDialog.isShowing()) {
			mWaitingDialog.dismiss();
		}
	}
}
