/*
 * Reads a stream on its own thread in 64-byte chunks until interrupted, until the stream is null
 * or until a read throws IOException, passing each non-empty chunk, its length and a counter
 * cycling 0 to 4 to a callback.
 */
package com.pridavan.android_verify_app.printer.v1;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ReadThread1 extends Thread {

    private static final String TAG = "ReadThread1";
    /**
     * Counts delivered chunks and wraps to 0 after 4.
     */
    private int n = 0;
    private InputStream mInputStream;

    public ReadThread1() {

    }

    public ReadThread1(InputStream mInputStream) {
        this.mInputStream = mInputStream;
    }

    private OnDataReceivedCallback callback;

    /**
     * The only constructor that sets callback; run needs it for every non-empty read.
     */
    public ReadThread1(InputStream mInputStream, OnDataReceivedCallback callback) {
        this.callback = callback;
        this.mInputStream = mInputStream;
    }

    @Override
    public void run() {
        super.run();
        while (!isInterrupted()) {

            Log.i(TAG, "=============while(!isInterrupted())==========");

            int size;
            try {
                // A new array for each read, so a callback that keeps buffer does not see it
                // overwritten.
                byte[] buffer = new byte[64];
                if (mInputStream == null) return;
                Log.i(TAG, "2.=============ReadThread");
                // Blocks until data arrives; an interrupt is noticed only after this returns.
                size = mInputStream.read(buffer);
                Log.i(TAG, "3.==============ReadThread,size : " + size);
                // A result of 0 or -1 is skipped, and the loop reads again.
                if (size > 0) {

                    // 2.转换为字符串
                    String tString = new String(buffer, 0, size);

                    Log.i(TAG, "4.==============ReadThread,size : " + size);
                    Log.i(TAG, "5.==============ReadThread,buffer : " + tString);

                    for (int i = 0; i < tString.length(); i++) {
                        Log.i(TAG, "6.     ===" + i + " : " + tString.charAt(i));
                        Log.i(TAG, "7.(int)===" + i + " : " + (int) tString.charAt(i));
                    }

                    Log.i(TAG, "111==============n : " + n);

                    // With n at 5 the check resets it to 0, so the values passed run 0 through 4
                    // and repeat.
                    n = n > 4 ? 0
                            : n;

                    // With either other constructor callback is null; the NullPointerException
                    // here is not caught by the IOException handler and ends the thread.
                    callback.callback(buffer, size, n);

                    n++;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
