/*
 * Returns a device identifier: the system ANDROID_ID, or the app's own id when that setting is
 * null or empty.
 */
package com.pridavan.android_verify_app;

import android.provider.Settings;

public class PhoneUtils {

	/** 终端的设备号:系统的 ANDROID_ID,取不到时用应用的唯一标识 */
	public static String getPhoneDeviceId(AppContext appContext) {
		String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			id = appContext.getAppId();
		}
		return id;
	}
}
