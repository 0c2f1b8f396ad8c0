/*
 * Prints a ticket receipt on a serial-port printer and reports progress and errors as PRINTER_MSG
 * broadcasts carrying "msg" and "isError". run starts a worker thread that takes the already
 * opened port's streams and starts a reader that passes incoming bytes to onDataReceived. The
 * worker then sends a default-format command and the receipt that sendCharacter builds from the
 * intent's consumes list and rePrint flag. Every command or text is written byte by byte, then the
 * thread pauses 100 ms. getSerialPort(SharedPreferences) must open the port before run, and
 * onDestroy interrupts the reader and closes the port.
 */
package com.pridavan.android_verify_app.printer.v1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.LogUtil;
import com.pridavan.android_verify_app.bean.GdsConsume;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyPrinter1 {

	public static final String PRINTER_MSG = "com.daqsoft.PrinterMsg";
	private static final String TAG = "MyPrinterService";
	private android_serialport_api.SerialPort mSerialPort = null;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread1 mReadThread;
	private int count = 0;
	/**
	 * Set by the first recognised printer warning; nothing here clears it, so each instance raises
	 * at most one such alert.
	 */
	private boolean warningAlertFlag = false;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public void run(final Intent intent) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Log.i(TAG, "onCreate");
					// The no-argument getter only returns the field, so the port must already be
					// opened through getSerialPort(SharedPreferences); if it is not, the next line
					// throws NullPointerException, which is shown as the unsupported-device
					// message.
					mSerialPort = getSerialPort();
					mOutputStream = mSerialPort.getOutputStream();
					mInputStream = mSerialPort.getInputStream();

					/* Create a receiving thread */
					mReadThread = new ReadThread1(mInputStream, new OnDataReceivedCallback() {

						@Override
						public void callback(byte[] buffer, int size, int count) {
							onDataReceived(buffer, size, count);
						}
					});
					mReadThread.start();
					
					try {
						List<GdsConsume> printConsumes = (List<GdsConsume>) intent.getExtras().getSerializable("consumes");
						// With the extra missing, the default true prints the receipt as a
						// reprint.
						boolean rePrint = intent.getBooleanExtra("rePrint", true);
						//打印小票
			        	openDialog("正在打印小票...");
			        	setDefaultFormat();
			        	sendCharacter(printConsumes, rePrint);
			        	openDialog("打印成功");
					} catch (Exception e){
						// Rethrown so that the outer catches turn the exception type into the user
						// message.
						throw e;
					} 
				} catch (SecurityException e) {
					DisplayError("打印错误");
				} catch (IOException e) {
					DisplayError("未知错误");
				} catch (InvalidParameterException e) {
					DisplayError("参数配置错误");
				} catch (NullPointerException e){
					DisplayError("该设备不支持打印,请在设置中关闭打印！");
				} catch (Exception e){
					e.printStackTrace();
					DisplayError(e.getMessage());
				}
			}
		}).start();
	}
	
	//获取当前日期
	private String getDateStr(){
		return sdf.format(new Date());
	}
	
	private void setDefaultFormat() {
		int align = 1; // 居中
		int charSpace = 10; // 字符间距
		sendCommand(0x1D, 0x4f, align, charSpace, 0x1b, 0x21, 0x00); // 设置默认相关指令
	}

	/**
	 * Only the first element is printed; the list size serves just as the quantity. A reprint
	 * shows the original number, the stored time and a quantity of 1, and resets currNo to that
	 * number; otherwise the current number and the current time are shown.
	 */
	private void sendCharacter(List<GdsConsume> printConsumes, boolean rePrint) {
		try {
			int currUseNum = printConsumes.size(); //计算当前循环是打印的使用数量
			// An empty list throws here; the catch below passes it on to run(), and the finally
			// block still logs the input.
			GdsConsume consume = printConsumes.get(0); 
			String cardNo1 = consume.getNum();
			String date = sdf1.format(new Date());
			//是否是重打
			String tradeType = " 验证打印";
			if(rePrint) {
				tradeType = " 重复打印，请核对是否已换票";
				date = consume.getTime();
			} else {
				cardNo1 = consume.getCurrNo();
			}
			
			// 票号每4位加一个空格
			String cardNo2 = "";
			// Groups in fours with no trailing space: "123456789" gives "1234 5678 9", and
			// "12345678" stops when "5678" is left (length 4), giving "1234 5678".
			while (4 < cardNo1.length()) {
				cardNo2 += cardNo1.substring(0, 4) + " ";
				cardNo1 = cardNo1.substring(4, cardNo1.length());
			}
			cardNo2 += cardNo1;
						
			Log.i(TAG, "#########sendCharacter##########");
			//打印项目标题
			sendCommand(0x0A,0x1b,0x21,0x30);		//换行并设置标题打印模式
			sendString(consume.getName());
			sendCommand(0x0A,0x1b,0x21,0x00);		//换行并恢复默认打印模式
			
			sendCommand(0x1D, 0x4D, 0x0F);	//设置字符大小
			
			// 打印非标题部分
			sendCommand(0x1B, 0x33, 20, 0x0A);	
			sendString("游客姓名： " + consume.getContactName());
			sendCommand(0x1B, 0x33, 20, 0x0A);	
			sendString("电子票号： " + cardNo2);
			if(!rePrint){
				sendCommand(0x1B, 0x33, 20, 0x0A);	
				sendString("消费数量: " + currUseNum);
			} else {
				//重新打印数量都为1
				sendCommand(0x1B, 0x33, 20, 0x0A);	
				currUseNum = 1;
				// This changes the caller's GdsConsume object, and the serial number below reads
				// the reset currNo.
				consume.setCurrNo(consume.getNum()); //重打重置消费码为开始码
				sendString("打印数量: " + currUseNum);	
			}
			
			sendCommand(0x1B, 0x33, 20, 0x0A);	
			sendString("消费日期: " + date);	
			sendCommand(0x1B, 0x33, 20, 0x0A);	
			sendString("打印类型:" + tradeType);	
			sendCommand(0x1B, 0x33, 20, 0x0A);	
			// The serial number is the yyMMdd date, then the quantity, then currNo; with quantity
			// 2 and currNo "A1" it ends in "2A1".
			sendString(" 流水号: " + getDateStr() + currUseNum + consume.getCurrNo());	
			sendCommand(0x1B, 0x33, 50, 0x0A);	
			sendString("尊敬的客户，请妥善保管您的打印凭证，本凭证不挂失、不退货、并于当日兑换有效，过期作废！");
			sendCommand(0x1B, 0x33, 20, 0x0A);	
			sendString("-------------------------------");
			sendString("      客服热线：4000-000-000");
			sendCommand(0x1B, 0x4A, 0xC8); // 打印完成走纸200
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally{
			// Runs on failure as well, so the input is logged even when printing throws.
			LogUtil.saveLog("printConsumes:" + printConsumes + "," + "rePrint:" + rePrint);
		}
	}

	private void DisplayError(String msg) {
		Intent intent = new Intent(PRINTER_MSG);
		intent.putExtra("msg", msg);
		intent.putExtra("isError", true);
		AppContext.getAppContext().sendBroadcast(intent);
	}

	// 转为GBK字节，每个字节对应一个字符，编码不支持时原样返回
	private String UnicodeToGBK(String unicode) {
		try {
			// ISO-8859-1 maps each byte to one char from 0 to 255, so write(char) in sendString
			// sends exactly the GBK bytes. If the conversion fails, write keeps only the low 8
			// bits of any char above 255.
			unicode = new String(unicode.getBytes("GBK"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
		}
		return unicode;
	}

	private void sendString(String tString) {
		tString = UnicodeToGBK(tString);
		try {
			for (int i = 0; i < tString.length(); i++) {
				Log.i(TAG, "sendString," + i + " = " + Integer.toHexString(tString.charAt(i)));
				mOutputStream.write(tString.charAt(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Each call pauses 100 ms after writing, so the length of a receipt grows with its number
		// of lines.
		sleep(100);
	}

	/**
	 * 发送指令
	 * 
	 * @param command
	 *            指令数组
	 */
	private void sendCommand(int... command) {
		try {
			for (int i = 0; i < command.length; i++)
				mOutputStream.write(command[i]);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		sleep(100);
	}

	/**
	 * 线程休眠
	 * 
	 * @param sleepTime
	 *            休眠毫秒数
	 */
	private void sleep(int sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onDataReceived(final byte[] buffer, final int size, final int count) {
		Log.i(TAG, "onDataReceived==============");

		// Decoded with the platform default charset.
		final String tString = new String(buffer, 0, size);

		String StrAnalyze = "";

		Log.i(TAG, "onDataReceived.==============ReadThread,size : " + size);
		Log.i(TAG, "onDataReceived.==============ReadThread,buffer : " + tString);

		for (int i = 0; i < tString.length(); i++) {
			Log.i(TAG, "6.     ===" + i + " : " + tString.charAt(i));
			Log.i(TAG, "7.(int)===" + i + " : " + (int) tString.charAt(i));

			StrAnalyze += Integer.toHexString(tString.charAt(i));
			StrAnalyze += " ";
		}

		// Both branches only log; the condition just picks the label.
		if ((count < 3) || (tString.length() <= 10)) {

			Log.i(TAG, "TVSerialRx*append:" + StrAnalyze);

		} else {

			Log.i(TAG, "TVSerialRx*setText:" + StrAnalyze);
		}

		if (!warningAlertFlag) {
			// These checks need the whole chunk to match exactly, so a status split across reads
			// or followed by extra bytes is not matched.
			if (tString.equals("over heat")) {
				openDialog("The printer is too hot!");
				warningAlertFlag = true;
			} else if (tString.equals("no paper")) {
				openDialog("There is no paper in the printer!");
				warningAlertFlag = true;
			} else if (tString.equals("no ink")) {
				openDialog("There is no ink in the printer!");
				warningAlertFlag = true;
			}
		}
	}

	private void openDialog(String message) {
		Intent intent = new Intent(PRINTER_MSG);
		intent.putExtra("msg", message);
		intent.putExtra("isError", false);
		AppContext.getAppContext().sendBroadcast(intent);
	}

	// This method can be called by other activities or components
	public android_serialport_api.SerialPort getSerialPort() throws SecurityException, IOException,
			InvalidParameterException {
		if (mSerialPort == null) {
		}

		return mSerialPort;
	}

	// This method can be called by other classes
	public android_serialport_api.SerialPort getSerialPort(SharedPreferences sp) {
		/* Read serial port parameters */

		String path = sp.getString("DEVICE", "");
		// Integer.decode accepts decimal, "0x" hex or leading-zero octal. A non-numeric value
		// throws NumberFormatException here, outside the try, so it reaches the caller.
		int baudrate = Integer.decode(sp.getString("BAUDRATE", "-1"));

		// If either setting is missing, both the device path and the baud rate take the defaults.
		if ((path.length() == 0) || (baudrate == -1)) {
			path = "/dev/ttyS2";
			baudrate = 115200;
		}

		try {

			mSerialPort = new android_serialport_api.SerialPort(new File(path), baudrate, 0);

		} catch (Exception e) {

			// On failure the field keeps its previous value, which may be null, and that value is
			// returned.
			Log.e(TAG, e.getMessage(), e);

		} catch (Error e) {
			System.out.println("打印机 - error:" + e);
		}

		return mSerialPort;
	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}

	public void onDestroy() {
		// The reader is interrupted before the port it reads from is closed.
		if (mReadThread != null)
			mReadThread.interrupt();
		closeSerialPort();
		mSerialPort = null;
	}
}
