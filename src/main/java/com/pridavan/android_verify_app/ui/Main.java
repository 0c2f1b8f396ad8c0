/*
 * Runs the main screen: a bottom radio-button bar whose checked button swaps a fragment into the
 * content area. The public MAIN_TAB_* flags decide which buttons stay visible and, in a fixed
 * priority, the starting value of the shared AppContext.main_type, which most tabs rewrite when
 * picked. onCreate and every configuration change go through initAndSetPortraitType, which loads
 * the layout for the orientation and then calls initViews. Activity results are passed on by
 * request code to each matching fragment the fragment manager holds, and a worker thread fetches
 * the pay status and saves it through ShareCookie.
 */
package com.pridavan.android_verify_app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.common.ShareCookie;
import com.landicorp.android.eptapi.DeviceService;

import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONObject;

public class Main extends BaseActivity {
	/**
	 * Set in initViews; the tab listener uses it to swap fragments and onActivityResult to find
	 * them.
	 */
	private FragmentManager fm;

	private RadioGroup radioGroup;

	/**
	 * Assigned only by the start-up branch of initViews that checks the button for the current
	 * main_type.
	 */
	private RadioButton rbVerify, rb2, rb3, rb4, rb5, rb6, rb8, rb9, rb10,rb11,rb12,rb13;
	private RadioButton raSearch;
	
	public static Context main_context;
	/**
	 * Read by initViews: a false flag hides its footer button, and the first true flag in that
	 * method's priority order sets the starting main_type. With the defaults here, sale is the
	 * first true flag in that order, so the start type is "3".
	 */
	public boolean MAIN_TAB_VERIFT = false;
	public boolean MAIN_TAB_SEARCH = false;
	public boolean MAIN_TAB_SALE = true;// 默认是销售按钮
	public boolean MAIN_TAB_RENT = false;
	public boolean MAIN_TAB_BACK = false;// 退货
	public boolean MAIN_TAB_BACK_MONEY = true;// 退款
	public boolean MAIN_TAB_SETTING = true;// 设置
	public boolean MAIN_TAB_ORDER = true;// 交易查询
	public boolean MAIN_TAB_PAY = false;// 金额查询
	public boolean MAIN_TAB_INVENTORY = false;// 盘点
	public boolean MAIN_TAB_KUCUN = false;// 查询库存
	public boolean MAIN_TAB_TICKET = false;// 工票
	public boolean MAIN_TAB_JIEZHANG = false;// 结账
	public boolean MAIN_TAB_TAKE_TICKET = false;// 查看工票

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation rebuilds the whole layout, so all views, listeners and the current fragment are
		// set up again, on the tab that was checked.
		initAndSetPortraitType();
	}

	/**
	 * Loads main2 in landscape and main in portrait, then builds the views; the finally block runs
	 * initViews even on the landscape early return or if setContentView throws. Returns false only
	 * for landscape, and the callers here ignore the value.
	 */
	private boolean initAndSetPortraitType() {
			try {
			
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					Log.i("info", "landscape");
					setContentView(R.layout.main2);
					return false;
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					Log.i("info", "portrait");
					setContentView(R.layout.main);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				initViews();
			}
		
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, which initAndSetPortraitType calls just below;
		// Android rejects window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题

		// Static reference to this activity, reassigned on each onCreate and cleared on destroy.
		main_context = this;
		
		initAndSetPortraitType();

		// onKeyDown hands every back-key press to this helper.
		mDoubleClickExitHelper = new DoubleClickExitHelper(this);
		
		// 获取销售商支付状态
		getPayStatus();
	}

	/**
	 * Only logs strInfo under the cardInfo tag.
	 */
	public void displayInfo(final String strInfo) {
				Log.i("cardInfo", strInfo);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only while it still points to this instance: a recreated activity's onCreate may
		// already have stored its own reference, which must stay.
		if (main_context == this)
			main_context = null;
		
		// Logout failures are printed and swallowed so they cannot stop teardown.
		try {
			DeviceService.logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides disabled tabs, picks the starting type, wires tab switching and shows the first
	 * fragment; after a rotation, the fragment of the tab that was checked.
	 */
	private void initViews() {
		// 旋转时(布局重建)保留当前选中的底部按钮
		int checkedTab = radioGroup == null ? -1 : radioGroup.getCheckedRadioButtonId();
		// 根据参数设置显示底部按钮
		if (!MAIN_TAB_VERIFT)
			findViewById(R.id.verify_footer_left).setVisibility(View.GONE);
		if (!MAIN_TAB_SEARCH)
			findViewById(R.id.verify_search).setVisibility(View.GONE);
		if (!MAIN_TAB_SALE)
			findViewById(R.id.verify_sale).setVisibility(View.GONE);
		if (!MAIN_TAB_RENT)
			findViewById(R.id.verify_rent).setVisibility(View.GONE);
		if (!MAIN_TAB_BACK)
			findViewById(R.id.verify_back).setVisibility(View.GONE);
		if (!MAIN_TAB_SETTING)
			findViewById(R.id.verify_footer_setting).setVisibility(View.GONE);
		if (!MAIN_TAB_BACK_MONEY)
			findViewById(R.id.verify_back_money).setVisibility(View.GONE);
		if (!MAIN_TAB_PAY)
			findViewById(R.id.verify_pay).setVisibility(View.GONE);
		if (!MAIN_TAB_ORDER)
			findViewById(R.id.verify_order).setVisibility(View.GONE);
		if (!MAIN_TAB_INVENTORY)
			findViewById(R.id.verify_inventory).setVisibility(View.GONE);
		if (!MAIN_TAB_KUCUN)
			findViewById(R.id.verify_kucun).setVisibility(View.GONE);
		if (!MAIN_TAB_TICKET)
			findViewById(R.id.verify_ticket).setVisibility(View.GONE);
		if (!MAIN_TAB_JIEZHANG)
			findViewById(R.id.verify_jiezhang).setVisibility(View.GONE);
		if (!MAIN_TAB_TAKE_TICKET)
			findViewById(R.id.verify_take_ticket).setVisibility(View.GONE);
				
		// Priority order, not footer order: the ticket flag wins over all others, then verify,
		// search, sale and so on down to take-ticket. If every flag is false, main_type keeps
		// whatever value it already held.
		if (MAIN_TAB_TICKET)
			AppContext.main_type = "11";
		else if(MAIN_TAB_VERIFT)
			AppContext.main_type = "1";
		else if (MAIN_TAB_SEARCH) 
			AppContext.main_type = "2";
		else if (MAIN_TAB_SALE) 
			AppContext.main_type = "3";
		else if (MAIN_TAB_RENT) 
			AppContext.main_type = "4";
		else if (MAIN_TAB_BACK) 
			AppContext.main_type = "5";
		else if (MAIN_TAB_BACK_MONEY) 
			AppContext.main_type = "6";
		else if (MAIN_TAB_ORDER) 
			AppContext.main_type = "7";
		else if (MAIN_TAB_PAY) 
			AppContext.main_type = "8";
		else if (MAIN_TAB_INVENTORY) 
			AppContext.main_type = "9";
		else if (MAIN_TAB_KUCUN) 
			AppContext.main_type = "10";
		else if (MAIN_TAB_JIEZHANG) 
			AppContext.main_type = "12";
		else if (MAIN_TAB_TAKE_TICKET) 
			AppContext.main_type = "13";

		fm = getSupportFragmentManager();
		// Reassigned only here, after checkedTab was read from the group of the layout that
		// setContentView just replaced; reading it after this line would give the new group, which
		// has nothing checked yet.
		radioGroup = (RadioGroup) findViewById(R.id.verify_main_footer);

		// 底部按钮观察者
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					// Registered before any button is checked below, so that setChecked fires this
					// listener and shows that tab's fragment. Each check creates a new fragment
					// that replaces the current one; all tabs but setting also rewrite main_type,
					// and an id not listed falls to a new VerifyFragment.
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						FragmentTransaction transaction = fm.beginTransaction();
						Fragment fragment = null;
						switch (checkedId) {
						case R.id.verify_footer_setting:// 设置
								fragment = new SettingFragment();
							break;
						case R.id.verify_footer_left:// 核验
							AppContext.main_type = "1";
							fragment = new VerifyFragment();
							break;
						case R.id.verify_search:// 查询
								AppContext.main_type = "2";
								fragment = new VerifyFragment();
							break;
						case R.id.verify_sale:// 销售
								AppContext.main_type = "3";
								fragment = new VerifyFragment();
							break;
						case R.id.verify_rent:// 租赁
								AppContext.main_type = "4";
								fragment = new VerifyFragment();
							break;
						case R.id.verify_back:// 退货
								AppContext.main_type = "5";
								fragment = new VerifyFragment();

							break;
						case R.id.verify_back_money:// 退款
								AppContext.main_type = "6";
								fragment = new VerifyFragment();
							break;
						case R.id.verify_order:// 交易查询
								AppContext.main_type = "7";
								fragment = new PayOrderHistoryFragment();
							break;
						case R.id.verify_pay:// 金额查询
								AppContext.main_type = "8";
								fragment = new PayFragment();
							break;
						case R.id.verify_inventory:// 盘点
								AppContext.main_type = "9";
								fragment = new InventoryFragment();
							break;
						case R.id.verify_kucun:// 查询库存
								AppContext.main_type = "10";
								fragment = new KucunALLFragment();
							break;
						case R.id.verify_ticket://工票
							AppContext.main_type = "11";
							fragment = new SaleTicketFragment();
							break;
						case R.id.verify_jiezhang:// 结账
								AppContext.main_type = "12";
								fragment = new UpAccountFragment();
							break;
						case R.id.verify_take_ticket://查看工票
							AppContext.main_type = "13";
							fragment = new TakeTicketFragment();
							break;
						default:
							fragment = new VerifyFragment();
							break;
						}

						transaction.replace(R.id.content, fragment);
						transaction.commit();
					}
				});
		// 选中当前类型对应的底部按钮
		if (checkedTab != -1) {
			((RadioButton) findViewById(checkedTab)).setChecked(true);
		} else if (AppContext.main_type.equals("11")) {
			rb11 = (RadioButton) findViewById(R.id.verify_ticket);
			rb11.setChecked(true);
		} else if (AppContext.main_type.equals("1")) {
			rbVerify = (RadioButton) findViewById(R.id.verify_footer_left);
			rbVerify.setChecked(true);
		} else if (AppContext.main_type.equals("2")) {
			rb2 = (RadioButton) findViewById(R.id.verify_search);
			rb2.setChecked(true);
		}else if (AppContext.main_type.equals("3")) {
			rb3 = (RadioButton) findViewById(R.id.verify_sale);
			rb3.setChecked(true);
		}else if (AppContext.main_type.equals("4")) {
			rb4 = (RadioButton) findViewById(R.id.verify_rent);
			rb4.setChecked(true);
		}else if (AppContext.main_type.equals("5")) {
			rb5 = (RadioButton) findViewById(R.id.verify_back);
			rb5.setChecked(true);
		}else if (AppContext.main_type.equals("6")) {
			rb6 = (RadioButton) findViewById(R.id.verify_back_money);
			rb6.setChecked(true);
		}else if (AppContext.main_type.equals("7")) {
			((RadioButton) findViewById(R.id.verify_order)).setChecked(true);
		}else if (AppContext.main_type.equals("8")) {
			rb8 = (RadioButton) findViewById(R.id.verify_pay);
			rb8.setChecked(true);
		}else if (AppContext.main_type.equals("9")) {
			rb9 = (RadioButton) findViewById(R.id.verify_inventory);
			rb9.setChecked(true);
		}else if (AppContext.main_type.equals("10")) {
			rb10 = (RadioButton) findViewById(R.id.verify_kucun);
			rb10.setChecked(true);
		}else if (AppContext.main_type.equals("12")) {
			rb12 = (RadioButton) findViewById(R.id.verify_jiezhang);
			rb12.setChecked(true);
		}else if (AppContext.main_type.equals("13")) {
			rb13 = (RadioButton) findViewById(R.id.verify_take_ticket);
			rb13.setChecked(true);
		}
		
		// setChecked has already shown the tab's fragment; this one only when no tab was checked.
		if (radioGroup.getCheckedRadioButtonId() != -1)
			return;
		// Reached only when no button ended up checked; the fragment is then picked from main_type
		// directly, with the verify screen for any value not named here.
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = null;

		if (AppContext.main_type.equals("8")) {// 金额
				fragment = new PayFragment();
		}else if(AppContext.main_type.equals("11")){
			fragment = new SaleTicketFragment();
		} else {
			//默认显示核验模块
				fragment = new VerifyFragment();
		}

		transaction.replace(R.id.content, fragment);
		transaction.commit();
		
	}

	/**
	 * Created in onCreate once the layout is built.
	 */
	private DoubleClickExitHelper mDoubleClickExitHelper;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes wholly to the exit helper; menu and search are consumed by returning
		// true with no action, and any other key goes to the default handling and is printed.
		boolean isOnKeyDown = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			isOnKeyDown = mDoubleClickExitHelper.onKeyDown(keyCode, event);
		else {
			if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH){		
				
			} else
				isOnKeyDown = super.onKeyDown(keyCode, event);

			System.out.println("main-keyCode" + keyCode);
		}
		
		return isOnKeyDown;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		List<Fragment> list;
		
		// Each case walks every fragment the manager holds and calls each one of a matching type,
		// so several matching fragments would each get the result.
		switch (requestCode) {
		// Request 1001: VerifyFragment gets 0 on RESULT_OK and 1 on RESULT_CANCELED.
		case 1001:
			if (Activity.RESULT_OK == resultCode) {
				list = fm.getFragments();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) instanceof VerifyFragment) {
						((VerifyFragment) list.get(i)).onactivityResultOk(0,"");
					} else if (list.get(i) instanceof PayFragment) {
					}
				}
			} else if(Activity.RESULT_CANCELED == resultCode){
				list = fm.getFragments();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) instanceof VerifyFragment) {
						((VerifyFragment) list.get(i)).onactivityResultOk(1,"");
					} else if (list.get(i) instanceof PayFragment) {
					}
				}
			}
			break;
			
		// On RESULT_OK only, the ticket fragments are told a photo is ready; a
		// FileNotFoundException from one is printed and the loop moves on to the next fragment.
		case 1111://拍照
			if (Activity.RESULT_OK == resultCode) {
				list = fm.getFragments();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) instanceof SaleTicketFragment) {
						try {
							((SaleTicketFragment) list.get(i)).onactivityResultPhoto("",null);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}else if (list.get(i) instanceof TakeTicketFragment) {
						try {
							((TakeTicketFragment) list.get(i)).onactivityResultPhoto();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
			break;
	
		// On RESULT_OK, result_type 1 passes result_string with status 0 to VerifyFragment,
		// PayFragment, InventoryFragment and SaleTicketFragment; 2 shows the parse-failure toast
		// once for each such fragment; other values do nothing. A cancel only reaches
		// VerifyFragment, with status 1.
		case 1211://二维码
			if (Activity.RESULT_OK == resultCode) {
				list = fm.getFragments();
				// Without extras, nothing is delivered to any fragment.
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i) instanceof VerifyFragment) {
							if (bundle.getInt("result_type") == 1) {
								String result = bundle.getString("result_string");
								
								((VerifyFragment) list.get(i)).onactivityResultOk(0,result);
								
							} else if (bundle.getInt("result_type") == 2) {
								Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
							}
						} else if (list.get(i) instanceof PayFragment) {
							if (bundle.getInt("result_type") == 1) {
								String result = bundle.getString("result_string");
								((PayFragment) list.get(i)).onactivityResultOk(0,result);
							} else if (bundle.getInt("result_type") == 2) {
								Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
							}
						} else if (list.get(i) instanceof InventoryFragment) {
							if (bundle.getInt("result_type") == 1) {
								String result = bundle.getString("result_string");
								((InventoryFragment) list.get(i)).onactivityResultOk(0,result);
							} else if (bundle.getInt("result_type") == 2) {
								Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
							}
						}else if (list.get(i) instanceof SaleTicketFragment) {
							if (bundle.getInt("result_type") == 1) {
								String result = bundle.getString("result_string");
								((SaleTicketFragment) list.get(i)).onactivityResultOk(0,result);
							} else if (bundle.getInt("result_type") == 2) {
								Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else if(Activity.RESULT_CANCELED == resultCode){
				list = fm.getFragments();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i) instanceof VerifyFragment) {
						((VerifyFragment) list.get(i)).onactivityResultOk(1,"");
					} else if (list.get(i) instanceof PayFragment) {
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Fetches the pay status on a worker thread; the handler, created on the UI thread in
	 * onCreate, saves the data string only when what is 1, and drops server errors and exceptions.
	 */
	private void getPayStatus() {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ShareCookie.savePayStatus(msg.obj.toString());
				} else if (msg.what == 0) {
				} else if (msg.what == -1) {
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					String data = ac.getPayStatus();// 查询支付状态
					JSONObject json = new JSONObject(data);

					if (json.getString("errcode").equals("00000")) {
						msg.what = 1;
						msg.obj = json.getString("data");
					} else {
						msg.what = 0;
						msg.obj = json.getString("errmsg");
					}
				} catch (Exception e) {
					// Both branches set what to -1; a RuntimeException keeps only its message and
					// is not printed, while any other exception is kept whole and printed.
					if (e instanceof RuntimeException) {
						msg.what = -1;
						msg.obj = e.getMessage();
					} else {
						msg.what = -1;
						msg.obj = e;
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
}
