/*
 * Callback receiving bytes read from the serial port and their valid count.
 */
package com.pridavan.android_verify_app.printer.v2;

public interface SerialPortDataReceived {
    void onDataReceivedListener(byte[] buffer, int size);
}
