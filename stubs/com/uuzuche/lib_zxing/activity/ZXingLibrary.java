// Stand-in for the zxing scan library's set-up (screen metrics for its scan frame); the stand-in screen draws no frame.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    public static void initDisplayOpinion(Context context) {
    }
}
