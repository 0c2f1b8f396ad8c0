/*
 * Shows the first ticket order passed in under the "consumes" extra and lets the operator choose
 * how many of its tickets to consume, with separate adult and child counts for the oneday and line
 * categories. onCreate reads the list, then initAndSetPortraitType picks the layout for the
 * current orientation and initViews binds the widgets and fills them from the first element; a
 * configuration change repeats that pair. onClick checks the chosen counts against the order's
 * limits and calls checkConsume. checkConsume runs the request on a worker thread and hands the
 * outcome to a Handler on the calling thread, which opens the success screen or reports the
 * failure.
 */
package com.pridavan.android_verify_app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.AppException;
import com.pridavan.android_verify_app.AppManager;
import com.pridavan.android_verify_app.LogUtil;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.bean.Result;
import com.pridavan.android_verify_app.common.StringUtils;
import com.pridavan.android_verify_app.common.UIHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 验证确认
 */
public class VerifyConfirmActivity extends BaseActivity implements
		View.OnClickListener {


	/**
	 * Order entries received from the launching screen; only index 0 is ever read or updated, and
	 * the counts chosen here are written back onto it before submission.
	 */
	private List<GdsConsume> consumes;

	private Button btnConfirm;
	private Button btnCancel;

	private TextView productName;
	private TextView superTipCouponNum; // 订单中可消费的电子票数量

	private ImageView btnDecrease;
	private ImageView btnIncrease;
	private EditText verifyNum; // 消费数量
	private TextView tvInfoSpend;

	private static final String TAG = "VerifyConfirmActivity";
	/**
	 * Kept as a field so the result Handler in checkConsume can dismiss the dialog that
	 * checkConsume showed.
	 */
	private ProgressDialog verifyProgressDialog;
	private TextView adult;
	/**
	 * Child counter row, made visible only for the oneday and line categories; for other
	 * categories it keeps the layout's own visibility.
	 */
	private RelativeLayout rlChild;
	private ImageView btncDecrease;
	private ImageView btncIncrease;
	/**
	 * Child count field; its value is only used for submission in the oneday and line branch of
	 * onClick.
	 */
	private EditText verifycNum;

	// screen portrait 竖屏 landscape 横屏
	private boolean initAndSetPortraitType() {
		// Landscape returns false and portrait returns true. In every case, even if inflation
		// throws, the finally block rebinds all widgets so the fields point at views of the layout
		// just set. An orientation that is neither keeps the current content view and returns
		// true.
		boolean result = true;
		try {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Log.i("info", "landscape");
				setContentView(R.layout.verify_confirm2);
				return false;
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.i("info", "portrait");
				setContentView(R.layout.verify_confirm);
				// Portrait also drops the fullscreen window flag; landscape leaves the window
				// flags as they are.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			initViews();
		}
		return result;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs when the activity handles the change itself instead of being recreated.
		// Re-inflating and calling initViews refills the count fields with the order's defaults,
		// so numbers typed before the rotation are lost.
		initAndSetPortraitType();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launcher must supply a Serializable list under "consumes" with at least one element,
		// because initViews reads element 0 straight away.
		consumes = (List<GdsConsume>) bundle.getSerializable("consumes");
		
		initAndSetPortraitType();
	}

	private void initViews() {
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		productName = (TextView) findViewById(R.id.product_name);
		superTipCouponNum = (TextView) findViewById(R.id.super_tip_coupon_num);
		btnDecrease = (ImageView) findViewById(R.id.btn_decrease);
		btnIncrease = (ImageView) findViewById(R.id.btn_increase);
		verifyNum = (EditText) findViewById(R.id.verifynum);
		tvInfoSpend = (TextView) findViewById(R.id.user_info_spend);
		adult = (TextView) findViewById(R.id.config_adult);
		// 儿童显示
		rlChild = (RelativeLayout) findViewById(R.id.config_child_content);
		btncDecrease = (ImageView) findViewById(R.id.btn_decrease_c);
		btncIncrease = (ImageView) findViewById(R.id.btn_increase_c);
		verifycNum = (EditText) findViewById(R.id.verifynum_c);
		// The adult count starts at the full number of valid tickets, so confirming without edits
		// consumes them all; the cursor is then moved to the end of that text.
		verifyNum.setText(String.valueOf(consumes.get(0).getValidSize())); // 默认验证数量
		verifyNum.setSelection(verifyNum.length());

		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnDecrease.setOnClickListener(this);
		btnIncrease.setOnClickListener(this);

		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// a tap only moves focus to the field.
		verifyNum.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				verifyNum.requestFocus();
				return true;
			}
		});

	
		// oneday|line：成人与儿童分开计数
		if (consumes.get(0).getCategoryCode().equals("oneday") || consumes.get(0).getCategoryCode().equals("line")) {
			
			// For oneday and line orders the main counter is labelled adult and a second, child
			// counter is shown, defaulting to the order's child count.
			adult.setText("成人");
			adult.setVisibility(View.VISIBLE);
			rlChild.setVisibility(View.VISIBLE);
			
			verifycNum.setText(String.valueOf(consumes.get(0).getChildSize()));
			verifycNum.setSelection(verifycNum.length());

			btncDecrease.setOnClickListener(this);
			btncIncrease.setOnClickListener(this);
			verifycNum.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					verifycNum.requestFocus();
					return true;
				}  
			});
			
			productName.setText("商品名称：" + consumes.get(0).getProductName());
			superTipCouponNum.setText("订单中有" + consumes.get(0).getValidSize()
					+ "张电子票可消费");
			
			String strDate = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// DateFormat.parse reads from the start of the text and ignores anything after the
				// day, so a purchase value with a time part is cut to yyyy-MM-dd; if parsing fails
				// the purchase date is shown empty.
				strDate = sdf.format(sdf.parse(consumes.get(0).getDate()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Dashes become dots in every date, and the validity range and the play range are both
			// built from getUseDate and getUseEDate.
			tvInfoSpend.setText("电子票："
					+ consumes.get(0).getEticket()
					+ "\n有效期："
					+ consumes.get(0).getUseDate().replace("-", ".")
					+ "-"
					+ consumes.get(0).getUseEDate().replace("-", ".")
					+ "\n客户信息："
					+ consumes.get(0).getContactName()
					+ "("
					+ consumes.get(0).getPhone()
					+ ")\n购买日期："
					+ strDate.replace("-", ".")
					+ "\n游玩日期："
					+ consumes.get(0).getUseDate().replace("-", ".")
					+ "-"
					+ consumes.get(0).getUseEDate().replace("-", "."));

		} else {
			
			// Other categories use a single counter labelled as a plain quantity and show the
			// product name, ticket type and goods name on three lines.
			adult.setText("数量");
			adult.setVisibility(View.VISIBLE);
			productName.setText("产品名称："
					+ consumes.get(0).getName() + "\n票型："
					+ "         "+ consumes.get(0).getCompanyType() + "\n商品名称："
					+ consumes.get(0).getProductName());
			// Rewrites the product name on the shared consume object itself, so the next screen
			// sees the bracketed form. Calling initViews again after a rotation finds it prefixed
			// and leaves it.
			String prefix = "【"+consumes.get(0).getName()+"】"+"["+consumes.get(0).getCompanyType()+"]";
			if (!consumes.get(0).getProductName().startsWith(prefix))
				consumes.get(0).setProductName(prefix+consumes.get(0).getProductName());
			superTipCouponNum.setText("订单中有" + consumes.get(0).getValidSize()
					+ "张电子票可消费");
			String strDate = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				strDate = sdf.format(sdf.parse(consumes.get(0).getDate()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			tvInfoSpend.setText("电子票："
					+ consumes.get(0).getEticket()
					+ "\n有效期："
					+ consumes.get(0).getUseDate().replace("-", ".")
					+ "-"
					+ consumes.get(0).getUseEDate().replace("-", ".")
					+ "\n客户信息："
					+ consumes.get(0).getContactName()
					+ "("
					+ consumes.get(0).getPhone()
					+ ")\n购买日期："
					+ strDate.replace("-", ".")
					+ "\n游玩日期："
					+ consumes.get(0).getUseDate().replace("-", ".")
					+ "-"
					+ consumes.get(0).getUseEDate().replace("-", "."));
		}
	}

	private void checkConsume(final int consize,final int childSize) {
		// A new dialog is created on each call and stored in the field that the Handler later
		// dismisses.
		verifyProgressDialog = new ProgressDialog(this);
		verifyProgressDialog.setMessage("正在验证，请稍后...");
		verifyProgressDialog.show();

		// The no-argument Handler binds to the looper of the calling thread; checkConsume is
		// called from onClick, so handleMessage runs on the UI thread and may touch views and
		// start activities.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				verifyProgressDialog.dismiss();
				// what 1 carries the updated GdsConsume, what 0 carries the server's error message
				// and what -1 carries the AppException.
				if (msg.what == 1) {
					Intent intent = new Intent(VerifyConfirmActivity.this,
							VerifySuccessActivity.class);
					Bundle bundle = new Bundle();
					// The receiving screen gets a single GdsConsume under the key "consumes", not
					// the list this screen received.
					bundle.putSerializable("consumes", (Serializable) msg.obj);
					intent.putExtras(bundle);
					startActivity(intent);
					AppManager.getAppManager().finishActivity(VerifyConfirmActivity.this);
				} else if (msg.what == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							VerifyConfirmActivity.this);
					builder.setTitle("消费提示");
					builder.setMessage("验证失败：" + msg.obj);
					builder.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.create();
					builder.show();
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(VerifyConfirmActivity.this, "验证失败！");
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				Result res = null;

				try {
					AppContext ac = (AppContext) getApplication();
					GdsConsume gdsconsume = consumes.get(0);
					// The counts are written onto the shared consume object before the request, so
					// they stay there whatever the outcome, and the limits onClick checks
					// afterwards are the counts last submitted. Example: validSize 5, submitting 2
					// leaves validSize at 2.
					gdsconsume.setValidSize(consize);
					gdsconsume.setChildSize(childSize);
					gdsconsume.getAdultTicket().setConsumeQuantity(consize+"");
					// -1 marks orders without a child counter and leaves the child ticket
					// untouched.
					if(childSize!=-1){
						gdsconsume.getChildTicket().setChildConsumeQuantity(childSize+"");
					}
					res = ac.checkConsume(gdsconsume);

					if (res.OK()) {
						msg.what = 1;
						msg.obj = gdsconsume;
					} else {
						msg.what = 0;
						msg.obj = res.getErrorMessage();
					}

				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;// 使用 -1 表示有异常
					msg.obj = e;
				} finally {
					// Logs before the message is sent; res is still null here when AppException
					// was thrown.
					LogUtil.saveLog("verify to print:" + msg.obj + ",result:"
							+ res);
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_confirm:
			String consize = verifyNum.getText().toString().trim();
			String csize = verifycNum.getText().toString().trim();
			// For oneday and line orders, either field being empty aborts silently, each count
			// must not exceed its own limit, and at least one count must be positive. Example:
			// with validSize 3 and childSize 2, adult 0 and child 1 passes and submits (0, 1),
			// while adult 0 and child 0 shows the quantity toast.
			if (consumes.get(0).getCategoryCode().equals("oneday") || consumes.get(0).getCategoryCode().equals("line")) {
				if (StringUtils.isEmpty(consize)) {
					break;
				}
				int num = Integer.valueOf(consize);
				if(num > consumes.get(0).getValidSize()){
					Toast.makeText(VerifyConfirmActivity.this, "成人数量不正确", Toast.LENGTH_SHORT).show();
					break;
				}
				if (StringUtils.isEmpty(csize)) {
					break;
				}
				int childNum = Integer.valueOf(csize);
				if(childNum > consumes.get(0).getChildSize()){
					Toast.makeText(VerifyConfirmActivity.this, "儿童数量不正确", Toast.LENGTH_SHORT).show();
					break;
				}
				if(num <= 0 && childNum <= 0){
					Toast.makeText(VerifyConfirmActivity.this, "消费数量不正确", Toast.LENGTH_SHORT).show();
					break;
				}
				
				checkConsume(num, childNum);
					
			}else {
			// Single-counter orders submit only a count from 1 to validSize and pass -1 as the
			// child count. With validSize 4, a count of 2 is submitted, 0 or 5 shows the toast,
			// and an empty field does nothing.
			if (!StringUtils.isEmpty(consize)) {
				int num = Integer.valueOf(consize);
				if (num <= consumes.get(0).getValidSize() && num > 0) {
					checkConsume(num,-1); // 进行消费
				} else {
					Toast.makeText(this, "消费数量不正确", Toast.LENGTH_SHORT)
					.show();
				}
			}
			}
			break;
		case R.id.btn_cancel:
			// Cancel returns to Main and closes this screen without submitting.
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
			this.finish();
			break;
		case R.id.btn_decrease:
			// The step buttons keep the adult count within 0 to validSize. An empty field is left
			// alone, and a typed value already above the limit is not pulled down by increase.
			String spend = verifyNum.getText().toString();
			if (!StringUtils.isEmpty(spend)) {
				int size = Integer.valueOf(spend);
				if (size > 0) {
					verifyNum.setText(String.valueOf(size - 1));
				}
			}
			break;
		case R.id.btn_increase:
			String value = verifyNum.getText().toString();
			if (!StringUtils.isEmpty(value)) {
				int size = Integer.valueOf(value);
				if (size < consumes.get(0).getValidSize()) {
					verifyNum.setText(String.valueOf(size + 1));
				}
			}
			break;
		case R.id.btn_decrease_c:
			// Same stepping for the child count, bounded by 0 and childSize.
			String cvalue = verifycNum.getText().toString();
			if (!StringUtils.isEmpty(cvalue)) {
				int size = Integer.valueOf(cvalue);
				if (size > 0) {
					verifycNum.setText(String.valueOf(size - 1));
				}
			}
			break;
		case R.id.btn_increase_c:
			String cnum = verifycNum.getText().toString();
			if (!StringUtils.isEmpty(cnum)) {
				int size = Integer.valueOf(cnum);
				if (size < consumes.get(0).getChildSize()) {
					verifycNum.setText(String.valueOf(size + 1));
				}
			}
			break;

		}
	}
}
