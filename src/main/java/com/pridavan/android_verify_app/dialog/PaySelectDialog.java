/*
 * Shows a full-width bottom sheet listing the payment methods found in the stored pay-status JSON
 * and reports which one the user taps. Each entry's Paym_ID chooses a row: "1" shows the card row,
 * "7" the wx row and "8" the zfb row. Any other ID shows the single generic row, labelled with its
 * Paym_name. A tap stores a type code in the public static PAY_TYPE, closes the dialog and passes
 * that code with the pay ID to onHttpCallBack.
 */
package com.pridavan.android_verify_app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.common.ShareCookie;

import org.json.JSONArray;

public class PaySelectDialog {
	private static Dialog mWaitingDialog;
	private static Activity activity;
	private static TextView sure;
	private static TextView text;
	private static ImageView cancle;
	private static CheckBox cbSaoma;
	private static CheckBox cbCard;
	private static CheckBox dialog_saomao_zfb;
	private static double price;
	/**
	 * Holds the last method tapped (1 zfb, 2 wx, 3 card, 4 other); the constructor resets it to 0,
	 * so a dialog closed without a choice leaves it at 0.
	 */
	public static int PAY_TYPE = 0;
	private static TextView tv_dialog_name_other;
	private static LinearLayout ll_dialog_other, llWx, llZfb, llCard;

	public PaySelectDialog(Activity activity1, onHttpCallBack callBack) {
		activity = activity1;
		PAY_TYPE = 0;
		showNoticeDialog(callBack);
	}

	public static void showNoticeDialog(final onHttpCallBack callBack) {
		mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
		View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_pay_select, null);
		cancle = (ImageView) view.findViewById(R.id.dialog_pay_cancle);
		llZfb = (LinearLayout) view.findViewById(R.id.ll_dialog_zfb);
		llWx = (LinearLayout) view.findViewById(R.id.ll_dialog_wx);
		llCard = (LinearLayout) view.findViewById(R.id.ll_dialog_card);
		ll_dialog_other = (LinearLayout) view.findViewById(R.id.ll_dialog_other);
		tv_dialog_name_other = (TextView) view.findViewById(R.id.tv_dialog_name_other);
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mWaitingDialog.dismiss();
			}
		});
		// Expected to be a JSON array of objects, each with Paym_ID and, for unrecognized IDs,
		// Paym_name. If parsing or a key lookup fails, the loop stops there and keeps the rows
		// already shown.
		String value = ShareCookie.getPayStatus();
		String id = "";
		try {
			JSONArray ja = new JSONArray(value);
			for (int j = 0; j < ja.length(); j++) {

				if (ja.getJSONObject(j).getString("Paym_ID").equals("1")) {
					llCard.setVisibility(View.VISIBLE);
				} else if (ja.getJSONObject(j).getString("Paym_ID")
						.equals("7")) {
					llWx.setVisibility(View.VISIBLE);
				} else if (ja.getJSONObject(j).getString("Paym_ID")
						.equals("8")) {
					llZfb.setVisibility(View.VISIBLE);
				} else {
					// With several unrecognized entries the last one wins, since its ID and name
					// overwrite the earlier ones in the one generic row.
					id=ja.getJSONObject(j).getString("Paym_ID");
					ll_dialog_other.setVisibility(View.VISIBLE);
					tv_dialog_name_other.setText(ja.getJSONObject(j).getString("Paym_name"));
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		llWx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PAY_TYPE = 2;
				mWaitingDialog.dismiss();
				callBack.onClick(PAY_TYPE,"7");
			}
		});
		llCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PAY_TYPE = 3;
				mWaitingDialog.dismiss();
				callBack.onClick(PAY_TYPE,"1");
			}
		});
		llZfb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PAY_TYPE = 1;
				mWaitingDialog.dismiss();
				callBack.onClick(PAY_TYPE,"8");
			}
		});
		// Copied into a final local because the listener below cannot capture id, which the loop
		// reassigns.
		final String finalId = id;
		ll_dialog_other.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PAY_TYPE = 4;
				mWaitingDialog.dismiss();
				callBack.onClick(PAY_TYPE, finalId);
			}
		});

		mWaitingDialog.setContentView(view);

		Window window = mWaitingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		Display localDisplay = activity.getWindowManager()
				.getDefaultDisplay();
		lp.gravity = Gravity.BOTTOM;
		// The dialog spans the full display width and sits at the bottom edge.
		lp.width = localDisplay.getWidth();
		window.setBackgroundDrawableResource(R.color.transparent);
		window.setAttributes(lp);
		mWaitingDialog.setCanceledOnTouchOutside(false);
		mWaitingDialog.setCancelable(true);
		if (!mWaitingDialog.isShowing()) {
			mWaitingDialog.show();
		}
	}

	/**
	 * payId is the Paym_ID string of the tapped row: "1", "7", "8" or the generic entry's ID.
	 */
	public interface onHttpCallBack {
		void onClick(int type,String payId);
	}
}
