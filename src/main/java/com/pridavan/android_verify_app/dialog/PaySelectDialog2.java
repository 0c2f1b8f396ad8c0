/*
 * Shows a bottom-sheet ListView with one row per entry of the stored pay-status JSON array, rather
 * than fixed rows per method. MyAdapter reads the static ja to draw each row, with an icon picked
 * by Paym_ID and the Paym_name as text. Tapping a row closes the dialog and sends that entry's
 * Paym_Type, parsed as an int, and its Paym_ID to onHttpCallBack. Because ja is static,
 * showNoticeDialog must fill it before attaching the adapter, and a later dialog's array replaces
 * the one any earlier adapter reads.
 */
package com.pridavan.android_verify_app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.common.ShareCookie;

import org.json.JSONArray;

public class PaySelectDialog2 {
	private static Dialog mWaitingDialog;
	private static Activity activity;
	private static TextView sure;
	private static TextView text;
	private static ImageView cancle;
	private static CheckBox cbSaoma;
	private static CheckBox cbCard;
	private static CheckBox dialog_saomao_zfb;
	private static double price;
	public static int PAY_TYPE = 0;
	/**
	 * Parsed pay-status entries shared by the click handler and MyAdapter; row i of the list is
	 * index i of this array.
	 */
	private static JSONArray ja;
	private static TextView tv_dialog_name_other;
	private static LinearLayout ll_dialog_other, llWx, llZfb, llCard;
	private static ListView listView;

	public PaySelectDialog2(Activity activity1, onHttpCallBack callBack) {
		activity = activity1;
		PAY_TYPE = 0;
		showNoticeDialog(callBack);
	}

	public static void showNoticeDialog(final onHttpCallBack callBack) {
		mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
		View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_pay_select2, null);
		cancle = (ImageView) view.findViewById(R.id.dialog_pay_cancle);
		listView = (ListView) view.findViewById(R.id.lv_pay_select);
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mWaitingDialog.dismiss();
			}
		});
		String value = ShareCookie.getPayStatus();
		try {
			// If parsing fails, e.g. no pay status stored yet, the list is empty.
			ja = new JSONArray(value);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Falling back to an empty array makes getCount return 0, rather than leaving ja null
			// or holding an earlier dialog's entries.
			ja = new JSONArray();
		}

		MyAdapter adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The dialog is dismissed before the lookups, so if Paym_Type is not an
					// integer string or a key is missing, the exception is caught and the dialog
					// closes without any callback. For example, Paym_Type "2" gives onClick(2,
					// id).
					mWaitingDialog.dismiss();
					callBack.onClick(Integer.valueOf(ja.getJSONObject(position).getString("Paym_Type")),
							ja.getJSONObject(position).getString("Paym_ID"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mWaitingDialog.setContentView(view);

		Window window = mWaitingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		Display localDisplay = activity.getWindowManager()
				.getDefaultDisplay();
		lp.gravity = Gravity.BOTTOM;
		lp.width = localDisplay.getWidth();
		window.setBackgroundDrawableResource(R.color.transparent);
		window.setAttributes(lp);
		mWaitingDialog.setCanceledOnTouchOutside(false);
		mWaitingDialog.setCancelable(true);
		if (!mWaitingDialog.isShowing()) {
			mWaitingDialog.show();
		}
	}

	public interface onHttpCallBack {
		void onClick(int type, String payId);
	}

	/**
	 * getItem and getItemId return placeholders, and the click handler works from the row position
	 * instead.
	 */
	private static class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ja.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused.
			View view = LayoutInflater.from(activity).inflate(
					R.layout.item_pay_select, null);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_item_pay);
			TextView tv = (TextView) view.findViewById(R.id.tv_item_pay);
			try {
				// Uses the same ID-to-icon mapping as PaySelectDialog: "1" card, "7" wx, "8" zfb,
				// and anything else the generic icon. A lookup failure leaves the row's icon and
				// text as inflated.
				if (ja.getJSONObject(position).getString("Paym_ID").equals("1")) {
					iv.setImageResource(R.drawable.app_pay_card);
				} else if (ja.getJSONObject(position).getString("Paym_ID")
						.equals("7")) {
					iv.setImageResource(R.drawable.app_pay_wx);
				} else if (ja.getJSONObject(position).getString("Paym_ID")
						.equals("8")) {
					iv.setImageResource(R.drawable.app_pay_zfb);

				} else {
					iv.setImageResource(R.drawable.app_pay_other);

				}
				tv.setText(ja.getJSONObject(position).getString("Paym_name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

}
