/*
 * Shows short Toasts; the int overload passes a string resource id, which Toast.makeText resolves.
 */
package com.pridavan.android_verify_app.common;

import android.content.Context;
import android.widget.Toast;

public class UIHelper {

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
}
