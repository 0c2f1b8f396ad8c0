// Stand-in for the terminal SDK's fingerprint/IC module power switch: the stand-in readers need no power.
package com.zenridex.tps550.api.fingerprint;

public class FingerPrint {
    public static void fingerPrintPower(int on) {
    }

    public static void fingericPower(int on) {
    }
}
