// Stand-in for the terminal SDK's contact smart-card slot: the slot opens and holds no card.
package com.zenridex.tps550.api.reader;

import android.content.Context;

public class SmartCardReader {
    public SmartCardReader(Context context) {
    }

    public boolean open() {
        return true;
    }

    public boolean open(int slot) {
        return true;
    }

    // No card answers power-on.
    public boolean iccPowerOn() {
        return false;
    }

    public boolean iccPowerOn(int slot) {
        return false;
    }

    public void iccPowerOff() {
    }

    public void iccPowerOff(int slot) {
    }

    // No card, no answer to reset.
    public String getATRString() {
        return "";
    }

    public String getATRString(int slot) {
        return "";
    }
}
