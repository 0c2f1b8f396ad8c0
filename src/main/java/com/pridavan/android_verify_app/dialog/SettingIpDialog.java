/*
 * Shows a centered dialog with a required text field and a second field for the app IP, prefilled
 * from the caller's value and the stored app IP. Confirming with a non-blank main field closes the
 * dialog, saves the trimmed app IP through ShareCookie and hands the trimmed main text to
 * onHttpCallBack. A blank main field instead shows the notice text as a toast. Cancel and the back
 * key close the dialog without saving either field.
 */
package com.pridavan.android_verify_app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.common.ShareCookie;
import com.pridavan.android_verify_app.common.UIHelper;

public class SettingIpDialog {
	private static Dialog mWaitingDialog;
	private static Activity activity;
	private static TextView sure;
	private static TextView text;
	private static TextView cancle;
	private static String content;
	private static EditText etContent;
	private static EditText etAppid;

	/**
	 * notice serves as both the field hint and the empty-input toast, and it must not be null
	 * because it is compared with equals below.
	 */
	public SettingIpDialog(Activity activity1, onHttpCallBack callBack,
			String notice, String value) {
		activity = activity1;
		showNoticeDialog(callBack, notice, value);
	}

	public static void showNoticeDialog(final onHttpCallBack callBack,
			final String notice, String value) {
		mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_setting,
				null);
		text = (TextView) view.findViewById(R.id.dialog_notice_content);
		cancle = (TextView) view.findViewById(R.id.dialog_notice_cancle);
		sure = (TextView) view.findViewById(R.id.dialog_notice_sure);
		etContent = (EditText) view.findViewById(R.id.dialog_search_content);
		etContent.setHint(notice);
		etAppid = (EditText) view.findViewById(R.id.dialog_search_appid);
		// The main field starts with the caller's value, and the second field starts with the
		// stored app IP. Only the main field is returned through the callback; the app IP is saved.
		etContent.setText(value);
		etAppid.setText(ShareCookie.getAPPIP());

		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mWaitingDialog.dismiss();
			}
		});
		// Only this exact prompt text switches the field to numeric input; any other notice keeps
		// the layout's input type.
		if (notice.equals("请输入订单号"))
			etContent.setInputType(InputType.TYPE_CLASS_NUMBER);

		// 可获得焦点  
		etContent.setFocusable(true);

		//默认获得焦点  
		etContent.setFocusableInTouchMode(true);
		//请求获得焦点  
		etContent.requestFocus();

		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only the main field is checked for blankness; the app IP is saved even when
				// empty, and it is saved before the callback runs.
				if (!"".equals(etContent.getText().toString().trim())) {
					mWaitingDialog.dismiss();
					ShareCookie.saveAPPIP(etAppid.getText().toString().trim());
					callBack.onClick(etContent.getText().toString().trim());
				} else {
					UIHelper.ToastMessage(activity, notice);
				}
			}
		});

		mWaitingDialog.setContentView(view);

		Window window = mWaitingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		Display localDisplay = activity.getWindowManager()
				.getDefaultDisplay();
		lp.gravity = Gravity.CENTER;
		// The dialog takes 80% of the display width, for example 576 px on a 720 px wide screen.
		lp.width = (int) (localDisplay.getWidth() * 0.8);
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(R.color.transparent);
		mWaitingDialog.setCanceledOnTouchOutside(false);
		mWaitingDialog.setCancelable(true);
		if (!mWaitingDialog.isShowing()) {
			mWaitingDialog.show();
		}
	}

	public interface onHttpCallBack {
		/**
		 * content is trimmed and never empty.
		 */
		void onClick(String content);
	}
}
