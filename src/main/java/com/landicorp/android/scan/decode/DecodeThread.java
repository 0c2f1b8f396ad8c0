package com.landicorp.android.scan.decode;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.scan.scanDecoder.CaptureActivity;
import com.landicorp.android.scan.scanDecoder.ScanModule;

import java.util.concurrent.CountDownLatch;

/**
 * 解码线程: a looper thread whose DecodeHandler decodes the frames sent to it, until message 106
 * quits its looper.
 */
final class DecodeThread extends Thread {
	private final CaptureActivity activity;
	private final ScanModule scanModule;
	/**
	 * Lets getHandler wait until run has made the handler, instead of returning null.
	 */
	private final CountDownLatch handlerReady = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(CaptureActivity activity) {
		this.activity = activity;
		this.scanModule = null;
	}

	DecodeThread(ScanModule scanModule) {
		this.activity = null;
		this.scanModule = scanModule;
	}

	/**
	 * Waits until the thread has made its handler.
	 */
	Handler getHandler() {
		try {
			handlerReady.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// Made after Looper.prepare, so the handler is bound to this thread and decoding runs
		// here.
		handler = activity != null ? new DecodeHandler(activity) : new DecodeHandler(scanModule);
		handlerReady.countDown();
		Looper.loop();
	}
}
