// Stand-in for the terminal SDK's NFC reader: the card on it is the UID (hex) in stub.rfcard, unset = no card.
package com.zenridex.tps550.api.nfc;

import android.content.Context;

import com.zenridex.tps550.api.ZenridexException;

public class Nfc {
    public Nfc(Context context) {
    }

    public void open() throws ZenridexException {
    }

    // Waits up to timeout ms for a card; gives 'A', type M1 (2), ATQA, SAK, UID length, UID; null when none came.
    public byte[] activate(int timeout) throws ZenridexException {
        long end = System.currentTimeMillis() + timeout;
        String uid;
        while ((uid = System.getProperty("stub.rfcard")) == null) {
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new ZenridexException();
            }
        }
        byte[] data = new byte[6 + uid.length() / 2];
        data[0] = 'A';
        data[1] = 2;
        data[2] = 0x04;
        data[4] = 0x08;
        data[5] = (byte) (uid.length() / 2);
        for (int i = 6; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(uid.substring(2 * (i - 6), 2 * (i - 5)), 16);
        }
        return data;
    }
}
