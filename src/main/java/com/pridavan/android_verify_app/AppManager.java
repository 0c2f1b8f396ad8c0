/*
 * Keeps a process-wide stack of live activities in a static field. Callers push an activity when
 * it is created. finishActivity removes either the given activity or the most recent one, and
 * finishes it unless it is already finishing.
 */
package com.pridavan.android_verify_app;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用程序 Activity 栈:BaseActivity 创建时入栈,销毁时出栈
 */
public class AppManager {

	/**
	 * Static, so it keeps references to activities until they are removed.
	 */
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance = new AppManager();

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 结束当前(最后入栈的)Activity */
	public void finishActivity() {
		if (!activityStack.isEmpty()) {
			// lastElement throws on an empty stack, hence the check above.
			finishActivity(activityStack.lastElement());
		}
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			// Removes only the first matching entry. An activity that is not on the stack is still
			// finished.
			activityStack.remove(activity);
			// Avoids calling finish a second time on an activity that is already closing.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
