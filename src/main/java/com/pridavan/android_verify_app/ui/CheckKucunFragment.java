/*
 * Looks up a product by barcode, either typed in or scanned, and shows its name, code, price and
 * stock count. Both the query button and a successful scan call verify. verify shows a progress
 * dialog and queries AppContext.getGoodsFromQRcode on a worker thread. The result reaches a
 * Handler on the UI thread as a Message: what 1 with the "data" JSON on success, 0 with the
 * server's errmsg, or -1 with the exception. The handler dismisses the dialog and fills the views
 * from the first array element.
 */
package com.pridavan.android_verify_app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.LogUtil;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.GoodesBean;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckKucunFragment extends Activity {
	private EditText et_kucun;
	private ImageView ivScan;
	private TextView tv_kucun;
	private TextView tv_kucun_name;
	private TextView tv_kucun_tm;
	private TextView tv_kucun_price;
	private TextView tv_kucun_num;
	private View view;
	/**
	 * The code last passed to verify; the handler shows it as the product's code.
	 */
	private String qrcode = "";
	/**
	 * Replaced with a new dialog on each verify call and dismissed by that call's handler.
	 */
	private ProgressDialog progressDialog;
	private String etString = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_check_kucun);
		initView();
	}

	private void initView() {
		et_kucun = (EditText) findViewById(R.id.et_kucun);
		ivScan = (ImageView) findViewById(R.id.kucun_scan);
		tv_kucun = (TextView) findViewById(R.id.tv_kucun);
		tv_kucun_name = (TextView) findViewById(R.id.tv_kucun_name);
		tv_kucun_tm = (TextView) findViewById(R.id.tv_kucun_tm);
		tv_kucun_price = (TextView) findViewById(R.id.tv_kucun_price);
		tv_kucun_num = (TextView) findViewById(R.id.tv_kucun_num);
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_kucun.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String content = et_kucun.getText().toString().trim();
				etString = content;
				// Input is trimmed first, so whitespace alone counts as empty, shows a toast and
				// sends no query.
				if (content.equals("")) {
					Toast.makeText(CheckKucunFragment.this, "请输入商品条码",
							Toast.LENGTH_SHORT).show();
				} else {
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager) CheckKucunFragment.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden only when the input method reports itself active.
					boolean isOpen = imm.isActive();
					if (isOpen) {
						imm.hideSoftInputFromWindow(et_kucun.getWindowToken(),
								0);
					}
					verify(content);
				}

			}
		});

		ivScan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(CheckKucunFragment.this, CaptureActivity.class);
				// The request code 1211 is matched in onActivityResult to pick up the scan result.
				startActivityForResult(intent, 1211);
			}
		});

	}

	private void verify(final String QRcode) {
		qrcode = QRcode;
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("查询中，请稍后...");
		progressDialog.show();
		// The Handler is built on the UI thread that calls verify, so handleMessage runs there and
		// may touch the views and the dialog.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The dialog is dismissed before any branch runs, so every outcome, parse failures
				// included, closes it.
				progressDialog.dismiss();
				if (msg.what == 1) {
					try {
						JSONArray ja = new JSONArray(msg.obj.toString());
						// Only the first element is used; an empty array shows a "not found" toast
						// and leaves the views as they were.
						if (ja.length() > 0) {
							GoodesBean bean = new GoodesBean();
							bean.setId(ja.getJSONObject(0).getString("P_id"));
							bean.setName(ja.getJSONObject(0).getString(
									"P_Name"));
							bean.setPrice(ja.getJSONObject(0).getString(
									"PGP_SubPrice"));
							// The stock is P_StockCount minus one, so "5" gives 4, while the view
							// below shows the raw count. A non-numeric count throws and is caught,
							// leaving the views unchanged.
							bean.setStock(Integer.valueOf(
									ja.getJSONObject(0).getString(
											"P_StockCount")) - 1);
							bean.setValue(ja.getJSONObject(0).getString(
									"PM_VALUE"));
							bean.setPL_Stock(ja.getJSONObject(0).getString(
									"PL_Stock"));
							bean.setQRgoods(true);

							bean.setNum(1);
							tv_kucun_name.setText(bean.getName());
							tv_kucun_tm.setText(qrcode);
							tv_kucun_price.setText(bean.getPrice() + "元");
							tv_kucun_num.setText(ja.getJSONObject(0).getString(
									"P_StockCount"));
						} else {
							Toast.makeText(CheckKucunFragment.this, "未查询到商品",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (msg.what == 0) {
					Toast.makeText(CheckKucunFragment.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(CheckKucunFragment.this, "查询失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(msg);
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();

				String result = "";
				try {
					AppContext appContext = (AppContext) getApplication();
					result = appContext.getGoodsFromQRcode(QRcode, 999);
					JSONObject json = new JSONObject(result);
					// Only errcode "00000" counts as success; any other code passes the server's
					// errmsg for display.
					if (json.getString("errcode").equals("00000")) {// 成功
						msg.what = 1;
						msg.obj = json.getString("data");
					} else {
						msg.what = 0;
						msg.obj = json.getString("errmsg");
					}

				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				} finally {
					// This runs on every path; if the query threw, result is still the empty
					// string.
					LogUtil.saveLog("query code success! to verify:" + result);
				}
				// The message is sent after the try block, so the handler always runs and the
				// dialog is always dismissed.
				handler.sendMessage(msg);
				super.run();
			}
		}.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1211:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// result_type 1 carries the decoded text in result_string and 2 means decoding
				// failed. Other types and cancelled scans do nothing.
				if (bundle.getInt("result_type") == 1) {
					String result = bundle.getString("result_string");
					verify(result);
				} else if (bundle.getInt("result_type") == 2) {
					Toast.makeText(CheckKucunFragment.this, "解析二维码失败",
							Toast.LENGTH_LONG).show();
				}
			}
			break;

		default:
			break;
		}

	}

}
