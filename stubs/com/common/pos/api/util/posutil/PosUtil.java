// Stand-in for the terminal's power switches (fingerprint and ID card modules): the stand-in readers need no power.
package com.common.pos.api.util.posutil;

public class PosUtil {
    public static void setFingerPrintPower(int on) {
    }

    public static void setIdCardPower(int on) {
    }
}
