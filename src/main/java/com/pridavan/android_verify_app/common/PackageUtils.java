/*
 * Reads the running app's version name from PackageManager by its own package name, and logs the
 * stack trace when the lookup fails.
 */
package com.pridavan.android_verify_app.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

	/** 当前应用的版本名,取不到时为 "" */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
