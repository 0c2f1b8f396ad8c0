/*
 * Every subclass is added to AppManager after super.onCreate, and is handed to
 * AppManager.finishActivity once it is destroyed.
 */
package com.pridavan.android_verify_app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pridavan.android_verify_app.AppManager;

/**
 * 所有界面的基类:登记到 AppManager 的 Activity 栈
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}
}
