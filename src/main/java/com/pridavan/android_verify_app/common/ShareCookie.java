/*
 * Persists app settings as strings in one private SharedPreferences file, and stores a User object
 * by Java serialization in a private app file. Every method is static and reaches storage through
 * AppContext.getAppContext(). Each save writes one key and commits synchronously, and each getter
 * returns a default when the key is absent.
 */
package com.pridavan.android_verify_app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.bean.User;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ShareCookie {
	/**
	 * One preferences file holds every key read and written here.
	 */
	private static final String COOKIE_FILE = "save_value";
	private static final String USER_INFO = "user_infos";
	private static final String SATEL_LITE_MENU_IS_OPEN = "SATEL_LITE_MENU_IS_OPEN";

	// 保存打印次数
	public static void savePrintCount(String count) {
		SharedPreferences cookie = AppContext.getAppContext()
				.getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cookie.edit();
		editor.putString("print_count", count);
		// commit blocks until the value is written, and its boolean result is ignored.
		editor.commit();
	}

	// 获取打印次数
	public static String getPrintCount() {
		SharedPreferences cookie = AppContext.getAppContext().getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		// Defaults to "1" when no count was saved.
		String status = cookie.getString("print_count","1");
		return status;
	}

	// 保存ip值
	public static void saveIP(String ip) {
		SharedPreferences cookie = AppContext.getAppContext()
				.getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cookie.edit();
		editor.putString("ip", ip);
		editor.commit();
	}

	// 获取ip值
	public static String getIP() {
		SharedPreferences cookie = AppContext.getAppContext().getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		// Returns an empty string when unset, so an unset value and a saved empty one look the
		// same; the other string getters behave the same way.
		String status = cookie.getString("ip","");
		return status;
	}

	// 保存支付接口状态
	public static void savePayStatus(String ispay) {
		SharedPreferences cookie = AppContext.getAppContext()
				.getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cookie.edit();
		editor.putString("pay_status", ispay);
		editor.commit();
	}

	// 保存api_ip值
	public static void saveAPPIP(String api_ip) {
		SharedPreferences cookie = AppContext.getAppContext()
				.getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cookie.edit();
		editor.putString("appip", api_ip);
		editor.commit();
	}

	// 获取apiip值
	public static String getAPPIP() {
		SharedPreferences cookie = AppContext.getAppContext().getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		String api_ip = cookie.getString("appip","");
		return api_ip;
	}

	// 获取支付接口状态
	public static String getPayStatus() {
		SharedPreferences cookie = AppContext.getAppContext().getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		String payStatus = cookie.getString("pay_status","");
		return payStatus;
	}

	// 保存main服务器地址值
	public static void saveMainConfigure(String configure) {
		SharedPreferences cookie = AppContext.getAppContext()
				.getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cookie.edit();
		editor.putString("main_configure", configure);
		editor.commit();
	}

	// 获取main服务器地址值
	public static String getMainConfigure() {
		SharedPreferences cookie = AppContext.getAppContext().getSharedPreferences(COOKIE_FILE, Context.MODE_PRIVATE);
		String configure = cookie.getString("main_configure","");
		return configure;
	}

	/** 保存用户信息 */
	public static boolean saveUserInfo(final User user) {
		boolean isSave = false;
		// A null user writes nothing and returns false.
		if(user!=null){// null to NullPointerException
			FileOutputStream fos = null;
			try {
				fos = AppContext.getAppContext().openFileOutput(USER_INFO, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				// User must be Serializable. NotSerializableException is an IOException, so it is
				// swallowed and false is returned.
				oos.writeObject(user);
				// Only reached after writeObject returns, so any failure leaves the result false.
				isSave = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (fos != null)
					{
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSave;
	}
	/** 获取用户信息 */
	public static User getUserInfo() {
		User user = null;
		FileInputStream fis = null;
		try {
			// If nothing was saved, openFileInput throws FileNotFoundException, which is caught
			// below, and null is returned.
			fis = AppContext.getAppContext().openFileInput(USER_INFO);
			ObjectInputStream ois = new ObjectInputStream(fis);
			user = (User) ois.readObject();
		} catch (Exception e) {
			// This also covers a stored object that no longer deserializes or is not a User, again
			// giving null.
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (user == null){
			System.out.println("NNULL");
		}
		return user;
	}
}
