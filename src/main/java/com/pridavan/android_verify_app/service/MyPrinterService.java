/*
 * Prints a GdsConsume receipt on a printer obtained from PrinterFactory and reports progress and
 * errors as broadcasts. Each broadcast carries action PRINTER_MSG with "msg" and "isError" extras.
 * onCreate gets and opens the printer once, each start command prints on a new thread, and
 * onDestroy closes it. If getPrintService throws, myPrintService stays null and every later start
 * command only broadcasts that no printer was obtained.
 */
package com.pridavan.android_verify_app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.printer.MsgCallback;
import com.pridavan.android_verify_app.printer.MyPrintService;
import com.pridavan.android_verify_app.printer.PrinterFactory;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;

public class MyPrinterService extends Service {
	/** 打印提示MSG */
	public final static String PRINTER_MSG = "com.lvxiaobao.PrinterMsg";
	private static final String TAG = "MyPrinterService";

	private SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private MyPrintService myPrintService = null;




	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");

		try {
			// Each caught exception type is turned into its own error broadcast; a
			// NullPointerException is reported as the device not supporting printing.
			myPrintService = PrinterFactory.getPrintService(this, msgCallback);

			myPrintService.open(this);
		} catch (SecurityException e) {
			sendMsg("打印错误", true);
		} catch (InvalidParameterException e) {
			sendMsg("参数配置错误", true);
		} catch (NullPointerException e) {
			sendMsg("该设备不支持打印,请在设置中关闭打印！", true);
		} catch (Exception e) {
			sendMsg("未知错误:" + e.getMessage(), true);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (myPrintService != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// A null intent (a sticky restart) or one without extras ends in the catch.
						GdsConsume consume = (GdsConsume) intent.getExtras().getSerializable("consumes");
						// Without a "rePrint" extra the print is treated as a reprint, since the
						// default is true.
						boolean rePrint = intent.getBooleanExtra("rePrint",true);
						sendMsg("正在打印小票...", false);
						if (myPrintService.printString(consume, rePrint))
							sendMsg("打印完成", false);
						else
							sendMsg("打印错误", true);
					} catch (Exception e) {
						sendMsg("打印错误:" + e.getMessage(), true);
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			sendMsg("未知错误:未获取到打印机", true);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (myPrintService != null)
			myPrintService.close(this);
		Log.i(TAG, "onDestroy");
	}

	/**
	 * isErr lets receivers tell error messages from progress messages such as "printing" and
	 * "done".
	 */
	private void sendMsg(String msg, boolean isErr) {
		Intent intent = new Intent(PRINTER_MSG);
		intent.putExtra("msg", msg);
		intent.putExtra("isError", isErr);
		sendBroadcast(intent);
	}

	/**
	 * The printer reports through this callback, and every such message is broadcast with isError
	 * true.
	 */
	MsgCallback msgCallback = new MsgCallback() {

		@Override
		public void callback(String msg) {
			Intent intent = new Intent(PRINTER_MSG);
			intent.putExtra("msg", msg);
			intent.putExtra("isError", true);
			sendBroadcast(intent);
		}
	};

}
