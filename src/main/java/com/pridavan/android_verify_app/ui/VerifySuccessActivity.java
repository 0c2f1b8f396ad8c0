/*
 * Shows the verification-success screen, then returns to Main after a three-second animation or
 * when the printer service reports a successful print. When the application's print setting is on,
 * it registers a receiver for printer-message broadcasts and starts MyPrinterService with the
 * launching intent's extras. It also runs a PrinterSample on the "consumes" extra. Printer
 * broadcasts decide the outcome: errors show a dialog, the success message shows a toast and
 * navigates home, and other messages only show a toast.
 */
package com.pridavan.android_verify_app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.AppManager;
import com.pridavan.android_verify_app.LogUtil;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.printer.PrinterSample;
import com.pridavan.android_verify_app.service.MyPrinterService;

public class VerifySuccessActivity extends BaseActivity {
	
	/**
	 * Assigned on the background thread in onCreate and unregistered in onDestroy; stays null when
	 * printing is off.
	 */
	private PrinterBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_success);
		final View view = View.inflate(this, R.layout.verify_success, null);
		setContentView(view);
		final Intent intent = getIntent();
		try {
			// 判断是否打印
			boolean isPrintOn = ((AppContext)getApplication()).isPrintOn();
			if (isPrintOn) {
				// Receiver registration and the service start run off the UI thread, so the
				// receiver field is written from this thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						receiver = new PrinterBroadcastReceiver();
						IntentFilter intentFilter = new IntentFilter(
								"com.lvxiaobao.PrinterMsg");
						registerReceiver(receiver, intentFilter);
						Intent serivceIntent = new Intent(
								VerifySuccessActivity.this,
								MyPrinterService.class);
						serivceIntent.putExtras(intent.getExtras());
						// Copies every launch extra, including the consume record, and marks this
						// as a first print rather than a reprint.
						serivceIntent.putExtra("rePrint", false);
						startService(serivceIntent);
					}
				}).start();
			}
			
			// set animation
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 1.0f);
			alphaAnimation.setDuration(3000);
			view.startAnimation(alphaAnimation);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// This runs whatever the print outcome, so the screen can close before any
					// printer broadcast arrives.
					startActivity(new Intent(VerifySuccessActivity.this, Main.class));
					AppManager.getAppManager().finishActivity(VerifySuccessActivity.this);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs even if the setup above threw, so the consume record is still
			// read and the log still written whenever an intent exists.
			if(intent != null) {
				gdsConsume = (GdsConsume)intent.getSerializableExtra("consumes");
				// 判断是否打印
				boolean isPrintOn = ((AppContext)getApplicationContext()).isPrintOn();
				if(isPrintOn) {
					// Both callbacks are empty, so crash and info messages from this printer are
					// ignored here.
					PrinterSample printerSample = new PrinterSample(this, gdsConsume) {
						
						@Override
						protected void onDeviceServiceCrash() { 
						}
						
						@Override
						protected void displayPrinterInfo(String msg) {
						}
					};
					printerSample.startPrint();
				}
				// Logs the raw consumes extra; this call relies on the intent carrying extras.
				LogUtil.saveLog("to printing! " + intent.getExtras().get("consumes"));
			}
			
		}
	}
	
	private GdsConsume gdsConsume;

	/**
	 * 提示Dialog
	 */
	private void DisplayError(String msg) {
		// Shows an error dialog for printer failures; its OK button opens Main and asks AppManager
		// to finish an activity.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("Error");
		dlg.setMessage(msg);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(VerifySuccessActivity.this, Main.class);
				startActivity(intent);
				AppManager.getAppManager().finishActivity();
			}
		});
		dlg.show();
	}
	
	@Override
	protected void onDestroy() {
		// 判断是否打印
		boolean isPrintOn = ((AppContext)getApplication()).isPrintOn();
		// The print setting is read again rather than remembered, so the service is stopped and
		// the receiver unregistered only if the setting still reads on.
		if(isPrintOn){
			Intent serivceIntent = new Intent(VerifySuccessActivity.this,
					MyPrinterService.class);
			stopService(serivceIntent);
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	public class PrinterBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing flag defaults to true, so a broadcast without isError is treated as an
			// error.
			boolean isError = intent.getBooleanExtra("isError", true);
			String msg = intent.getStringExtra("msg");
			if (isError) {
				DisplayError(msg);
			} else {
				// Only the exact success message leaves the screen; any other non-error message
				// shows a toast and the screen stays open.
				if ("打印成功".equals(msg)) {
					// 打印成功
					Toast.makeText(VerifySuccessActivity.this, msg, Toast.LENGTH_SHORT).show();
					// 跳转到系统主页
					startActivity(new Intent(VerifySuccessActivity.this, Main.class));
					AppManager.getAppManager().finishActivity(VerifySuccessActivity.this);
				} else {
					Toast.makeText(VerifySuccessActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
