/*
 * Reads and writes single app settings as key–value pairs in the private SharedPreferences file
 * "save_value", opened afresh through MyApplication's context on every call. Each value has a
 * static getter and saver pair sharing one key: ip, voice, port, device and config are strings,
 * and today is an int. Getters never return null for an absent key: strings fall back to "" and
 * the day count to 0. Savers use commit, which writes synchronously on the calling thread, and its
 * success result is ignored.
 */
package com.jx.check;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ShareCookie {
    private static final String SATEL_LITE_MENU_IS_OPEN="SATEL_LITE_MENU_IS_OPEN";
    /**
     * Every accessor shares this file name; changing it leaves values already stored under the old
     * name unreachable.
     */
    static final String COOKIE_FILE = "save_value";


    /** ip */
    public static String getIp() {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        // An absent key yields "", so callers can't tell a missing ip from one saved as empty.
        return cookie.getString("ip", "");
    }

    public static void saveIp(String ip) {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        Editor edit = cookie.edit();
        edit.putString("ip", ip);
        edit.commit();
    }

    /** voice */
    public static String getVoice() {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        return cookie.getString("voice", "");
    }

    public static void saveVoice(String voice) {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        Editor edit = cookie.edit();
        edit.putString("voice", voice);
        edit.commit();
    }

    /** port */
    public static String getPort() {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        return cookie.getString("port", "");
    }

    public static void savePort(String port) {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        Editor edit = cookie.edit();
        edit.putString("port", port);
        edit.commit();
    }

    /** DEVICEID */
    public static String getDevice() {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        return cookie.getString("device", "");
    }

    public static void saveDevice(String device) {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        Editor edit = cookie.edit();
        edit.putString("device", device);
        edit.commit();
    }

    /**
     * Despite the method names, the stored key is plain "config".
     */
    public static String getConfig134() {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        return cookie.getString("config", "");
    }

    public static void saveConfig134(String config) {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        Editor edit = cookie.edit();
        edit.putString("config", config);
        edit.commit();
    }
    public static Integer getTodayNum() {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        // Returns 0 when nothing has been saved yet; the int is boxed into the Integer return.
        return cookie.getInt("today", 0);
    }

    /**
     * A null argument fails when it is unboxed for putInt, throwing NullPointerException.
     */
    public static void saveTodayNum(Integer i) {
        SharedPreferences cookie = MyApplication.getAppContext().getSharedPreferences(
                COOKIE_FILE, Context.MODE_PRIVATE);
        Editor edit = cookie.edit();
        edit.putInt("today", i);
        edit.commit();
    }

}
