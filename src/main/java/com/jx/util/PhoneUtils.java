/*
 * Reads the device ID from TelephonyManager, which returns null on devices without telephony.
 */
package com.jx.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneUtils {

    /**
     * 设备IMEI，用作终端编号；没有READ_PHONE_STATE权限时抛出SecurityException
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
}
