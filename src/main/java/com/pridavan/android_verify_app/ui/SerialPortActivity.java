/*
 * Base for screens that talk to the app's shared serial port. onCreate takes the port and its two
 * streams from AppContext and starts a background ReadThread. The thread hands each chunk it reads
 * to the subclass's onDataReceived, together with a rotating index. Subclasses write through
 * mOutputStream, and onDestroy interrupts the reader and asks AppContext to close the port.
 */
package com.pridavan.android_verify_app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.pridavan.android_verify_app.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public abstract class SerialPortActivity extends BaseActivity {

    private static final String TAG = "SerialPortActivity";
    protected AppContext mApplication;
    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    protected ReadThread mReadThread;

    /**
     * Shows an alert whose OK button finishes this activity, so a failed port setup ends the
     * screen rather than leaving it without a reader.
     */
    private void DisplayError(String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Error");
        b.setMessage(message);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SerialPortActivity.this.finish();
            }
        });
        b.show();
    }

    /**
     * Loops until it is interrupted, an IOException occurs or the input stream is null; because
     * reads happen on this thread, onDataReceived is called off the UI thread.
     */
    class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
            	Log.e(TAG, "=============while(!isInterrupted())==========");
                int size;
                try {
                    // A fresh 64-byte buffer is made on each pass, so the array handed to
                    // onDataReceived is never overwritten by the next read.
                    byte[] buffer = new byte[64];
                    if (mInputStream == null) {
                        return;
                    }
                    Log.e(TAG, "2.=============ReadThread");
                    size = mInputStream.read(buffer);
                    Log.e(TAG, "3.==============ReadThread,size : "+size);
                    // Counts of zero or less, including the end-of-stream value -1, are skipped
                    // and the loop reads again.
                    if (size > 0) {
                    	String tString = new String(buffer,0,size);
                    	Log.e(TAG, "4.==============ReadThread,size : "+size);
                    	Log.e(TAG, "5.==============ReadThread,buffer : "+tString);
                    	for (int i = 0; i < tString.length(); i++) {
                    		Log.e(TAG, "6.     ==="+i+" : "+tString.charAt(i));
                    		Log.e(TAG, "7.(int)==="+i+" : "+(int)tString.charAt(i));
						}
                    	Log.e(TAG, "111==============n : "+sequenceIndex);
                    	// The index cycles 0,1,2,3,4: after the fifth chunk it has been
                    	// incremented to 5, which is reset to 0 before the call.
                    	sequenceIndex = sequenceIndex > 4 ? 0 : sequenceIndex;
                    	onDataReceived(buffer, size,sequenceIndex);
                    	sequenceIndex++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
    
    private int sequenceIndex = 0;

    /**
     * buffer holds size valid bytes starting at index 0; n is the 0 to 4 chunk counter kept by
     * ReadThread.
     */
    protected abstract void onDataReceived(final byte[] buffer, final int size,int n);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (AppContext) getApplication();
        // Any of the three caught exceptions leaves mReadThread unstarted and shows the error
        // dialog instead.
        try {
            mSerialPort = mApplication.getSerialPort();
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            /* Create a receiving thread */
            mReadThread = new ReadThread();
            mReadThread.start();
        } catch (SecurityException e) {
            DisplayError("打印错误");
        } catch (IOException e) {
            DisplayError("未知错误");
        } catch (InvalidParameterException e) {
            DisplayError("参数配置错误");
        }
    }

    @Override
    protected void onDestroy() {
        // mReadThread is null only when setup threw before the thread was created.
        if (mReadThread != null)
            mReadThread.interrupt();
        mApplication.closeSerialPort();
        mSerialPort = null;
        super.onDestroy();
    }
}
