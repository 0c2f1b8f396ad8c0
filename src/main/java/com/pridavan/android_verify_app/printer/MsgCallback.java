/*
 * Single-method callback that receives a text message and is passed by PrinterFactory into the
 * printer services.
 */
package com.pridavan.android_verify_app.printer;

public interface MsgCallback {
    void callback(String msg);
}
