/*
 * Shows a centered dialog where the user picks one of four lookup methods with checkboxes, types a
 * value and confirms. The checkbox listeners route through chose, so at most one box is checked
 * and only its matching input field is visible. On confirm, the trimmed text of the first checked
 * box goes to the caller's onHttpCallBack with a type code from 1 to 4. Cancel reports onCancle,
 * and the search link opens SearchMemberInfoActivity instead. All views and the activity are kept
 * in static fields, so each new LoginDialog replaces the previous one's, and chose and
 * dissmissNoticeDialog act on the latest dialog.
 */
package com.pridavan.android_verify_app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.ui.SearchMemberInfoActivity;

public class LoginDialog {
	/**
	 * The dialog built by the most recent showNoticeDialog call; it is null until the first call.
	 */
	private static Dialog mWaitingDialog;
	private static Activity activity;
	private static TextView search;
	private static TextView cancle;
	private static TextView sure;
	private static CheckBox cbCard;
	private static CheckBox cbTicket;
	private static CheckBox cbIdCard;
	private static CheckBox cbIdCus;
	private static EditText etIdCus;
	private static EditText etCard;
	private static EditText etTicket;
	private static EditText etIdCard;

	/**
	 * Constructing the object is what shows the dialog, and the activity must be stored first
	 * because showNoticeDialog reads the static field.
	 */
	public LoginDialog(Activity activity1, onHttpCallBack callBack) {
		activity = activity1;
		showNoticeDialog(callBack);
	}

	/**
	 * Inflates the layout, wires every listener, sizes the window and shows it; call it only after
	 * activity has been set, as the constructor does.
	 */
	public static void showNoticeDialog(final onHttpCallBack callBack) {
		mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
		View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_sale_login, null);
		search = (TextView) view.findViewById(R.id.tv_search);
		cancle = (TextView) view.findViewById(R.id.dialog_sale_cancle);
		sure = (TextView) view.findViewById(R.id.dialog_sale_sure);
		cbCard = (CheckBox) view.findViewById(R.id.cb_card);
		cbTicket = (CheckBox) view.findViewById(R.id.cb_ticket);
		cbIdCard = (CheckBox) view.findViewById(R.id.cb_idcard);
		cbIdCus = (CheckBox) view.findViewById(R.id.cb_idcus);
		etIdCus = (EditText) view.findViewById(R.id.et_idcus);
		etCard = (EditText) view.findViewById(R.id.et_card);
		etTicket = (EditText) view.findViewById(R.id.et_ticket);
		etIdCard = (EditText) view.findViewById(R.id.et_idcard);

		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves without calling the callback, so neither onClick nor onCancle runs on
				// this path.
				mWaitingDialog.dismiss();
				activity.startActivity(new Intent(activity,
						SearchMemberInfoActivity.class));

			}
		});

		cbCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking a box selects its option; for example, checking cbTicket gives
				// chose(2). Unchecking any box calls chose(0), which leaves nothing selected and
				// all fields hidden.
				if (isChecked) {
					chose(1);
				} else {
					chose(0);
				}
			}
		});
		cbTicket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					chose(2);
				} else {
					chose(0);
				}
			}
		});
		cbIdCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					chose(3);
				} else {
					chose(0);
				}
			}
		});
		cbIdCus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					chose(4);
				} else {
					chose(0);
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
				// Boxes are tested in a fixed order (card, ticket, ID card, customer ID), so if
				// more than one were checked the earliest would win.
				if (cbCard.isChecked()) {
					if (etCard.getText().toString().trim().equals("")) {
						// An empty or whitespace-only entry shows a toast and returns early, so
						// the dialog stays open for correction.
						Toast.makeText(activity, "请输入监督卡号", Toast.LENGTH_SHORT).show();
						return;
					} else {
						callBack.onClick(1, etCard.getText().toString().trim());
					}
				} else if (cbTicket.isChecked()) {
					if (etTicket.getText().toString().trim().equals("")) {
						Toast.makeText(activity, "请输入门票编码", Toast.LENGTH_SHORT).show();
						return;
					} else {
						callBack.onClick(2, etTicket.getText().toString()
								.trim());
					}
				} else if (cbIdCard.isChecked()) {
					if (etIdCard.getText().toString().trim().equals("")) {
						Toast.makeText(activity, "请输入身份证", Toast.LENGTH_SHORT).show();
						return;
					} else {
						callBack.onClick(3, etIdCard.getText().toString()
								.trim());
					}
				} else if (cbIdCus.isChecked()) {
					if (etIdCus.getText().toString().trim().equals("")) {
						Toast.makeText(activity, "请输入客户ID", Toast.LENGTH_SHORT).show();
						return;
					} else {
						callBack.onClick(4, etIdCus.getText().toString()
								.trim());
					}
				}

				// Reached after a successful callback, and also when no box is checked, in which
				// case the dialog closes without reporting anything.
				mWaitingDialog.dismiss();
			}
		});

		mWaitingDialog.setContentView(view);

		Window window = mWaitingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		Display localDisplay = activity.getWindowManager()
				.getDefaultDisplay();
		lp.gravity = Gravity.CENTER;
		// The dialog takes 80% of the display width, for example 864 px on a 1080 px wide screen.
		lp.width = (int) (localDisplay.getWidth() * 0.8);
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(R.color.transparent);
		// Taps outside do not close the dialog, but the back key does, and that path calls neither
		// callback method.
		mWaitingDialog.setCanceledOnTouchOutside(false);
		mWaitingDialog.setCancelable(true);
		if (!mWaitingDialog.isShowing()) {
			mWaitingDialog.show();
		}
	}

	/**
	 * Clears all four boxes and hides all four fields, then checks and shows only the pair for
	 * type 1 to 4; 0 or any other value leaves everything cleared.
	 */
	public static void chose(int type) {
		cbCard.setChecked(false);
		cbTicket.setChecked(false);
		cbIdCard.setChecked(false);
		cbIdCus.setChecked(false);
		etCard.setVisibility(View.GONE);
		etTicket.setVisibility(View.GONE);
		etIdCard.setVisibility(View.GONE);
		etIdCus.setVisibility(View.GONE);

		switch (type) {
		case 1:
			cbCard.setChecked(true);
			etCard.setVisibility(View.VISIBLE);
			break;
		case 2:
			cbTicket.setChecked(true);
			etTicket.setVisibility(View.VISIBLE);
			break;
		case 3:
			cbIdCard.setChecked(true);
			etIdCard.setVisibility(View.VISIBLE);
			break;
		case 4:
			cbIdCus.setChecked(true);
			etIdCus.setVisibility(View.VISIBLE);
			break;
		}

	}

	/**
	 * Must follow at least one showNoticeDialog call, since mWaitingDialog is null before that.
	 */
	public static void dissmissNoticeDialog() {
		if (mWaitingDialog.isShowing()) {
			mWaitingDialog.dismiss();
		}
	}

	/**
	 * onClick receives the type code of the chosen method (1 card, 2 ticket, 3 ID card, 4 customer
	 * ID) and the trimmed, non-empty input.
	 */
	public interface onHttpCallBack {
		void onClick(int type, String content);

		void onCancle();

	}
}
