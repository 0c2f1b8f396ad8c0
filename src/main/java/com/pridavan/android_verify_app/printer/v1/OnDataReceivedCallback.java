/*
 * Receives each chunk ReadThread1 reads, with its length and counter.
 */
package com.pridavan.android_verify_app.printer.v1;

public interface OnDataReceivedCallback {

    void callback(byte[] buffer, int size,int n);

}
