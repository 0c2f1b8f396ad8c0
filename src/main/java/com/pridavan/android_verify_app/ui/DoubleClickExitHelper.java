/*
 * Callers forward onKeyDown and return its result; only the back key is consumed.
 */
package com.pridavan.android_verify_app.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * 双击返回键退出:第一次提示,2 秒内再按一次结束界面
 */
public class DoubleClickExitHelper {

	private final Activity mActivity;
	private boolean isOnKeyBacking;
	private Handler mHandler = new Handler();

	private Runnable onBackTimeRunnable = new Runnable() {
		@Override
		public void run() {
			isOnKeyBacking = false;
		}
	};

	public DoubleClickExitHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The first press arms a flag that a delayed runnable clears after 2000 ms; a second press
	 * while armed cancels that runnable and finishes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		if (isOnKeyBacking) {
			mHandler.removeCallbacks(onBackTimeRunnable);
			mActivity.finish();
		} else {
			isOnKeyBacking = true;
			Toast.makeText(mActivity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mHandler.postDelayed(onBackTimeRunnable, 2000);
		}
		return true;
	}
}
