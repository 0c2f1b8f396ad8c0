/*
 * Prints a receipt for a batch of GdsConsume records on a serial-port printer. runPrinter stores
 * the batch and the reprint flag. When printing is enabled it opens the port and starts
 * ReadThread, which logs printer replies and raises warning dialogs. It then starts PrinterThread,
 * which writes an initial command and then the receipt as command bytes and GBK text.
 * PrinterThread reports success or the error text to handler, which shows a toast and, unless
 * reprinting, finishes the current activity; it then calls onDestroy to stop the reader and close
 * the port.
 */
package com.pridavan.android_verify_app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.AppManager;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.ui.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MiniPrinterHelper {
	private final static String TAG = "PrinterHelper";
	protected AppContext mApplication;
	protected SerialPort mSerialPort;
	protected OutputStream mOutputStream;
	private InputStream mInputStream;
	protected ReadThread mReadThread;
	private List<GdsConsume> printConsumes;
	private PrinterThread printerThread;
	private Context activityContext;
	/**
	 * Chunk counter kept by ReadThread; it is passed to onDataReceived and wrapped back to 0.
	 */
	private int n = 0;
	/**
	 * Set when a warning dialog opens and never cleared, so each helper shows at most one warning.
	 */
	private boolean warningAlertFlag = false;
	private boolean rePrint = false;// 判断是否重复打印
	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * this helper. A what of 1 means printed; any other value carries the error text in obj.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(activityContext, "打印完成", Toast.LENGTH_SHORT).show();
				if(!rePrint)
					AppManager.getAppManager().finishActivity(); // 执行的任务
			} else {
				Toast.makeText(activityContext, "打印出错啦:" + msg.obj, Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * sdf gives a 12-digit stamp for the serial number, and sdf1 formats the printed trade date.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public MiniPrinterHelper(AppContext appContext, Context activityContext) {
		this.mApplication = appContext;
		this.activityContext = activityContext;
	}

	/**
	 * Takes the port from the application object. A null port surfaces as a NullPointerException
	 * and shows the unsupported-device dialog instead of crashing.
	 */
	private void onCreate() {
		try {
			Log.i(TAG, "onCreate");
			mSerialPort = mApplication.getSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			/* Create a receiving thread */
			mReadThread = new ReadThread();
			// The reader starts before PrinterThread, so printer replies sent during printing are
			// seen.
			mReadThread.start();
		} catch (SecurityException e) {
			DisplayError("打印错误");
		} catch (IOException e) {
			DisplayError("未知错误");
		} catch (InvalidParameterException e) {
			DisplayError("参数配置错误");
		} catch (NullPointerException e) {
			DisplayError("该设备不支持打印哦！");
		}
	}

	/**
	 * Runs from PrinterThread's finally block, so interrupting printerThread there only flags the
	 * thread that is already finishing.
	 */
	private void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (mReadThread != null)
			mReadThread.interrupt();
		mApplication.closeSerialPort();
		mSerialPort = null;
		if(printerThread != null)
			printerThread.interrupt();
	}

	private void DisplayError(String message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this.activityContext);
		b.setTitle("Error");
		b.setMessage(message);
		b.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When reprinting, the dialog just closes; otherwise the user is sent to
						// Main and the current activity is finished.
						if (!rePrint) {
							Intent mainIntent = new Intent(
									activityContext,
									Main.class);
							activityContext.startActivity(mainIntent);
							AppManager.getAppManager().finishActivity();
						} 
					}
				});
		b.show();

	}

	private void setDefaultFormat() {
		sendCommand(0x1D, 0x4F, 1, 0x0A, 0x1B, 0x21, 0x00);// 设置初始化
	}

	private void sendCharacter() {// 发送打印内容，包括各种命令
		// The batch size is the quantity used now, and only the first record supplies the name,
		// the total and the time. For example, a total of 10 with 3 records prints 3 used and 7
		// remaining. An empty list throws here and is reported as a print error.
		int currUseNum = printConsumes.size();
		GdsConsume consume = printConsumes.get(0);
		int totalSize = consume.getTotalSize(); // 获得购买数量
		int nowNum = totalSize - currUseNum; // 获得当前剩余使用数量
		String date = sdf1.format(new Date());
		String tradeType = " 验证交易";
		// A reprint shows the record's stored time and only the total quantity, instead of the
		// current time and the used and remaining lines.
		if (rePrint) {
			tradeType = " 重复打印";
			date = consume.getTime();
		}
		Log.i(TAG, "#########sendCharacter##########");
		sendCommand(0x1B, 0x33, 0x14, 0x0A);
		sendCommand(0x1B, 0x33, 0x14, 0x0A);
		sendString(consume.getName());// 发送商品名称
		if (!rePrint) {
			sendCommand(0x1B, 0x33, 0x14, 0x0A);
			sendString("购买数量： " + totalSize);
			sendCommand(0x1B, 0x33, 0x14, 0x0A);
			sendString("本次使用数量：" + currUseNum);
			sendCommand(0x1B, 0x33, 0x14, 0x0A);
			sendString("剩余使用数量： " + nowNum);
		} else {
			sendCommand(0x1B, 0x33, 0x14, 0x0A);
			sendString("总用数量：" + totalSize);
		}

		sendCommand(0x1B, 0x33, 0x14, 0x0A);
		sendString("交易日期: " + date);
		sendCommand(0x1B, 0x33, 0x14, 0x0A);
		sendString("交易类型:" + tradeType);
		sendCommand(0x1B, 0x33, 0x14, 0x0A);
		// The serial number is plain string concatenation: the 12-digit stamp, then the batch
		// size, then the record's number, e.g. the stamp followed by "3" and then the number.
		sendString("流 水 号: " + this.getDateStr() + currUseNum
				+ consume.getNum());
		sendCommand(0x1B, 0x33, 0x14, 0x0A);
		sendString("尊敬的客户，凭此条可兑换张，凭条限打印当日兑换有效，过期作废。");
		sendCommand(0x1B, 0x33, 0x14, 0x0A);
		sendString("-------------------------------");
		sendString("客服热线：4000-000-000");
		sendCommand(0x0A);
		sendString("乐游通，让旅游更省更自由！");
		sendCommand(0x1B, 0x4A, 200);// 走纸，不切纸
	}

	private String getDateStr() {
		return sdf.format(new Date());
	}

	/**
	 * list must be non-null because its size is printed first, and the Toast calls need a thread
	 * with a Looper. When printing is off nothing is sent, and the activity is finished unless
	 * rePrint is set.
	 */
	public void runPrinter(List<GdsConsume> list, boolean rePrint) throws Exception {
		System.out.println("size:" + list.size());
		this.printConsumes = list;
		this.rePrint = rePrint;
		if (mApplication.isPrintOn()) {			
			onCreate(); 
			Toast.makeText(activityContext, "正在打印小票...",Toast.LENGTH_SHORT).show();
			printerThread = new PrinterThread();
			printerThread.start();
		} else {
			Toast.makeText(activityContext, "打印功能未开启，不会打印小票哦",
					Toast.LENGTH_SHORT).show();
			if (!rePrint) {
				AppManager.getAppManager().finishActivity();
			}
		}
	}

	/**
	 * Any exception from the write sequence, including wrapped IOExceptions, becomes what -1. The
	 * message is sent before onDestroy closes the port.
	 */
	class PrinterThread extends Thread {
		@Override
		public void run() {
			super.run();
			// 线程任务
			Message msg = new Message();
			try {
				setDefaultFormat();
				sendCharacter();
				msg.what = 1;
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = -1;
				msg.obj = e.getMessage();
			} finally {
				handler.sendMessage(msg);
				onDestroy();
			}
		}
	}

	// 中文乱码问题，将Unicode转成GBK的
	public String UnicodeToGBK(String src) {
		// The GBK bytes are re-read as ISO-8859-1 so each char holds one byte value from 0 to 255;
		// one Chinese character becomes two chars. If GBK is unsupported, the original string is
		// returned.
		String gbkStr = src;
		try {
			// 首先通过getBytes("GBK")将字符串转成GBK编码的byte[]数组
			// 在通过new String(byte[], "ISO-8859-1")方法 将gbk的byte[]数组转成ISO-8859-1的String
			gbkStr = new String(src.getBytes("GBK"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {

		}
		return gbkStr;
	}

	private void sendString(String tString) {// 将中文转成GBK
		String string = UnicodeToGBK(tString);
		try {
			for (int i = 0; i < string.length(); i++) {
				Log.i(TAG,
						"sendString," + i + " = "
								+ Integer.toHexString(string.charAt(i)));
				// write(int) sends only the low 8 bits, which here equal the GBK byte.
				mOutputStream.write(string.charAt(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown unchecked so that PrinterThread's catch reports it.
			throw new RuntimeException(e);
		}
		this.sleep(100);
	}

	private void sendCommand(int... command) {
		try {
			for (int i = 0; i < command.length; i++) {
				mOutputStream.write(command[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		this.sleep(100);
	}

	// 如果需要等待打印机回复数据，可以在onDataReceived中操作
	private void onDataReceived(final byte[] buffer, final int size, int n) {
		// Decodes with the platform default charset and logs a hex dump, and n and the length only
		// change the log label. A warning fires only when a whole chunk equals one of the three
		// exact phrases.
		Log.i(TAG, "onDataReceived==============");
		String tString = new String(buffer, 0, size);
		String StrAnalyze = "";
		Log.i(TAG, "onDataReceived.==============ReadThread,size : " + size);
		Log.i(TAG, "onDataReceived.==============ReadThread,buffer : "
				+ tString);
		for (int i = 0; i < tString.length(); i++) {
			Log.i(TAG, "6.     ===" + i + " : " + tString.charAt(i));
			Log.i(TAG, "7.(int)===" + i + " : " + (int) tString.charAt(i));
			StrAnalyze = StrAnalyze + Integer.toHexString(tString.charAt(i));
			StrAnalyze = StrAnalyze + " ";
		}
		if (n >= 3 && tString.length() > 10) {
			Log.i(TAG, "TVSerialRx*setText:" + StrAnalyze);
		} else {
			Log.i(TAG, "TVSerialRx*append:" + StrAnalyze);
		}
		if (!warningAlertFlag) {
			if (tString.equals("over heat")) {
				openDialog("Warning : over heat", "The printer is too hot!", "OK");
				warningAlertFlag = true;
			} else if (tString.equals("no paper")) {
				openDialog("Warning : no paper",
						"There is no paper in the printer!", "OK");
				warningAlertFlag = true;
			} else if (tString.equals("no ink")) {
				openDialog("Warning : no ink", "There is no ink in the printer!",
						"OK");
				warningAlertFlag = true;
			}
		}
	}

	/**
	 * The button adds no action beyond the dialog's default dismiss on click.
	 */
	private void openDialog(String title, String message, String buttonStr) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(buttonStr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}

				});
		// Called on the read thread; the dialog is shown on the handler's thread.
		handler.post(new Runnable() {
			public void run() {
				builder.show(); // 不要忘了show啊！
			}
		});
	}

	private void sleep(int ms) {
	}

	/**
	 * Reads up to 64 bytes per call until the thread is interrupted, the stream is null or read
	 * throws. Reads returning 0 or -1 are skipped and the loop continues.
	 */
	class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			while (!isInterrupted()) {
				Log.i(TAG, "=============while(!isInterrupted())==========");
				int size;
				try {
					byte[] buffer = new byte[64];
					if (mInputStream == null)
						return;
					Log.i(TAG, "2.=============ReadThread");
					size = mInputStream.read(buffer);
					Log.i(TAG, "3.==============ReadThread,size : " + size);
					if (size > 0) {
						String tString = new String(buffer, 0, size);
						Log.i(TAG, "4.==============ReadThread,size : " + size);
						Log.i(TAG, "5.==============ReadThread,buffer : "
								+ tString);
						for (int i = 0; i < tString.length(); i++) {
							Log.i(TAG, "6.     ===" + i + " : "
									+ tString.charAt(i));
							Log.i(TAG, "7.(int)===" + i + " : "
									+ (int) tString.charAt(i));
						}
						// n 超过 4 时归零
						Log.i(TAG, "111==============n : " + n);
						// The values passed are 0, 1, 2, 3 and 4: after the call with 4, n becomes
						// 5 and is reset to 0 on the next chunk.
						n = n > 4 ? 0 : n;
						onDataReceived(buffer, size, n);
						n++;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

}
