/*
 * Contract for a printer link: finding devices, connecting and tracking state, opening against a
 * Context, raw byte writes, and printing text, images or a list of consumptions, optionally marked
 * as a reprint.
 */
package com.pridavan.android_verify_app.printer.v2;

import android.content.Context;
import android.graphics.Bitmap;

import com.pridavan.android_verify_app.bean.GdsConsume;

import java.util.List;

/**
 * 打印机连接与打印
 */
public interface PrinterClass {

	void scan();

	List<Device> getDeviceList();

	void stopScan();

	boolean connect(String address);

	boolean disconnect();

	int getState();

	void setState(int state);

	boolean open(Context context);

	boolean IsOpen();

	boolean close(Context context);

	boolean write(byte[] data);

	boolean printText(String text);

	boolean printImage(Bitmap bitmap);

	boolean printUnicode(String text);

	boolean printString(List<GdsConsume> consumes, boolean rePrint);
}
