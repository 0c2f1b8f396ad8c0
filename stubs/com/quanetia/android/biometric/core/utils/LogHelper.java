// Stand-in for the biometric SDK's logger: writes to the Android log at and above the level set (android.util.Log priorities).
package com.quanetia.android.biometric.core.utils;

import android.util.Log;

public class LogHelper {
    private static int level = Log.DEBUG;

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String msg) {
        if (level <= Log.DEBUG) {
            Log.d("LogHelper", msg);
        }
    }
}
