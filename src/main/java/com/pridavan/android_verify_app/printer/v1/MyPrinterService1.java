/*
 * Drives a serial-port receipt printer. open gets the port through getSerialPort, which caches it
 * and reads the device path and baud rate from shared preferences or falls back to fixed defaults,
 * then keeps the port's two streams. The printString overloads lay out one voucher as text and raw
 * command bytes through sendString and sendCommand, pausing 100 ms after each write. Each print
 * also starts a ReadThread1 on the input stream whose chunks go to onDataReceived. open must run
 * first because the streams are null until then; open reports its failures to msgCallback, while
 * printing failures surface as RuntimeException.
 */
package com.pridavan.android_verify_app.printer.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.pridavan.android_verify_app.LogUtil;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.printer.MsgCallback;
import com.pridavan.android_verify_app.printer.MyPrintService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import android_serialport_api.SerialPort;

public class MyPrinterService1 implements MyPrintService {

    private static final String TAG = "MyPrinterService1";
    /**
     * Both streams are set only by a successful open; before that, any send throws
     * NullPointerException, which printString rethrows wrapped.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Holds the reader started by the latest printString call; close interrupts only this one.
     */
    private ReadThread1 mReadThread;
    /**
     * Rolling counter used by the inner ReadThread, reset to 0 after passing 4, the same way
     * ReadThread1 keeps its own.
     */
    private int n = 0;
    private SerialPort mSerialPort;
    private MsgCallback msgCallback;
    /**
     * Turned true after the first reply is forwarded; nothing in this class sets it back, so later
     * replies are only logged.
     */
    private boolean warningAlertFlag = false;
    /**
     * Gives the six-digit yyMMdd prefix of the printed serial number.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
    /**
     * Formats the printed consumption date for a first print; a reprint uses the stored time
     * instead.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Context context;

    public MyPrinterService1(MsgCallback msgCallback, Context context) {
        this.msgCallback = msgCallback;
        this.context = context;
    }

    private String getDateStr() {
        return sdf.format(new Date());
    }

    /**
     * 设置默认格式
     */
    private void setDefaultFormat() {

        // The last three bytes are the same ones printString sends to return to normal font after
        // the title.
        sendCommand(0x1d, 0x4f, 0x01, 0x0a, 0x1b, 0x21, 0x00);
    }

    @Override
    public boolean open(Context context) {
        try {
            // getSerialPort returns null when the port constructor fails, so the next line then
            // throws NullPointerException and lands in the unsupported-device branch; a
            // non-numeric BAUDRATE preference fails in Integer.decode and is reported as an
            // unknown error.
            mSerialPort = getSerialPort();
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            return true;
        } catch (SecurityException e) {

            if (msgCallback != null) {
                msgCallback.callback("打印错误:" + e.getMessage());
            }

        } catch (InvalidParameterException e) {
            if (msgCallback != null) {
                msgCallback.callback("参数配置错误:" + e.getMessage());
            }
        } catch (NullPointerException e) {
            if (msgCallback != null) {
                msgCallback.callback("该设备不支持打印,请在设置中关闭打印！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (msgCallback != null) {
                msgCallback.callback("未知错误:" + e.getMessage());
            }
        }

        return false;
    }

    @Override
    public boolean close(Context context) {
        // interrupt() only sets the flag; the reader checks it between reads.
        if (mReadThread != null) {
            mReadThread.interrupt();
        }
        closeSerialPort();
        mSerialPort = null;
        return true;
    }

    @Override
    public boolean write(byte[] bt) {
        return false;
    }

    @Override
    public boolean printText(String textStr) {
        return false;
    }

    @Override
    public boolean printImage(Bitmap bitmap) {
        return false;
    }

    @Override
    public boolean printString(List<GdsConsume> printConsumes, boolean rePrint) {
        try {
            // 启动串口读取线程
            mReadThread = new ReadThread1(mInputStream, new OnDataReceivedCallback() {
                @Override
                public void callback(byte[] buffer, int size, int n) {
                    onDataReceived(buffer, size, n);
                }
            });

            mReadThread.start();
            // The list size becomes the printed count, while every other field comes from the
            // first element; an empty list throws at get(0), and that error is rethrown wrapped.
            int currUseNum = printConsumes.size();
            GdsConsume consume = printConsumes.get(0);
            String cardNo1 = consume.getNum();
            String date = sdf1.format(new Date());
            String tradeType = " 验证打印";
            // A reprint prints getNum and the stored time; a first print prints getCurrNo and the
            // current time.
            if (rePrint) {
                tradeType = " 重复打印，请核对是否已换票";
                date = consume.getTime();
            } else {
                cardNo1 = consume.getCurrNo();
            }
            //电子票号格式转换
            String cardNo2 = "";
            // Splits the number into groups of four with no trailing space, e.g. "1234567890"
            // becomes "1234 5678 90" and "12345678" becomes "1234 5678"; an empty number stays
            // empty.
            while (4 < cardNo1.length()) {
                cardNo2 += (cardNo1.substring(0, 4) + " ");
                cardNo1 = cardNo1.substring(4, cardNo1.length());
            }
            cardNo2 += cardNo1;

            Log.i(TAG, "#########sendCharacter##########");

            //换行并设置大号字体
            sendCommand(0x0a, 0x1b, 0x21, 0x30);
            sendString(consume.getName());
            //换行并恢复普通字体
            sendCommand(0x0a, 0x1b, 0x21, 0x00);
            sendCommand(0x1d, 0x4d, 0x0F);

            //设置行间距
            sendCommand(0x1b, 0x33, 0x14, 0x0a);

            //游客姓名  ----------------------------------------
            sendString("游客姓名： " + consume.getContactName());

            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            sendString("电子票号： " + cardNo2);

            if (!rePrint) {
                sendCommand(0x1b, 0x33, 0x14, 0x0a);
                sendString("消费数量: " + currUseNum);
            } else {
                sendCommand(0x1b, 0x33, 0x14, 0x0a);
                // On reprint the count is forced to 1, and currNo is overwritten with num on the
                // caller's object, so the serial number below is built from num.
                currUseNum = 1;
                consume.setCurrNo(consume.getNum());
                sendString("打印数量: " + 1);
            }
            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            sendString("消费日期: " + date);
            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            sendString("打印类型:" + tradeType);
            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            // Concatenated without separators: a count of 3 and currNo "A1" give the yyMMdd date
            // followed by "3A1".
            sendString(" 流水号: " + getDateStr() + currUseNum + consume.getCurrNo());
            // Uses spacing byte 0x32 instead of the 0x14 used for the other lines, before the
            // notice text.
            sendCommand(0x1b, 0x33, 0x32, 0x0a);
            sendString("尊敬的客户，请妥善保管您的打印凭证，本凭证不挂失、不退货、并于当日兑换有效，过期作废！");
            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            sendString("-------------------------------");
            sendString("      客服热线：4000-123-456");

            //走纸
            sendCommand(0x1b,0x4a,0xc8);
        } catch (Exception e) {
            // Any failure, including an IOException already wrapped by the send helpers, leaves as
            // a RuntimeException; the finally block still logs the request.
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            LogUtil.saveLog("printConsumes:" + printConsumes + ",rePrint:" + rePrint);
        }
        return true;
    }

    @Override
    public boolean printString(GdsConsume consume, boolean rePrint) {
        try {
            // 启动串口读取线程
            mReadThread = new ReadThread1(mInputStream, new OnDataReceivedCallback() {
                @Override
                public void callback(byte[] buffer, int size, int n) {
                    onDataReceived(buffer, size, n);
                }
            });

            mReadThread.start();
            // Same layout as the list overload, but the count comes from getValidSize on this
            // single record.
            int currUseNum = consume.getValidSize();
            String cardNo1 = consume.getNum();
            String date = sdf1.format(new Date());
            String tradeType = " 验证打印";
            if (rePrint) {
                tradeType = " 重复打印，请核对是否已换票";
                date = consume.getTime();
            } else {
                cardNo1 = consume.getCurrNo();
            }
            //电子票号格式转换
            String cardNo2 = "";
            while (4 < cardNo1.length()) {
                cardNo2 += (cardNo1.substring(0, 4) + " ");
                cardNo1 = cardNo1.substring(4, cardNo1.length());
            }
            cardNo2 += cardNo1;

            Log.i(TAG, "#########sendCharacter##########");

            //换行并设置大号字体
            sendCommand(0x0a, 0x1b, 0x21, 0x30);
            sendString(consume.getName());
            //换行并恢复普通字体
            sendCommand(0x0a, 0x1b, 0x21, 0x00);
            sendCommand(0x1d, 0x4d, 0x0F);

            //设置行间距
            sendCommand(0x1b, 0x33, 0x14, 0x0a);

            //游客姓名  ----------------------------------------
            sendString("游客姓名： " + consume.getContactName());

            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            sendString("电子票号： " + cardNo2);

            if (!rePrint) {
                sendCommand(0x1b, 0x33, 0x14, 0x0a);
                sendString("消费数量: " + currUseNum);
            } else {
                sendCommand(0x1b, 0x33, 0x14, 0x0a);
                currUseNum = 1;
                consume.setCurrNo(consume.getNum());
                sendString("打印数量: " + 1);
            }
            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            sendString("消费日期: " + date);
            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            sendString("打印类型:" + tradeType);
            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            sendString(" 流水号: " + getDateStr() + currUseNum + consume.getCurrNo());
            sendCommand(0x1b, 0x33, 0x32, 0x0a);
            sendString("尊敬的客户，请妥善保管您的打印凭证，本凭证不挂失、不退货、并于当日兑换有效，过期作废！");
            sendCommand(0x1b, 0x33, 0x14, 0x0a);
            sendString("-------------------------------");
            sendString("      客服热线：4000-123-456");

            //走纸
            sendCommand(0x1b,0x4a,0xc8);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            LogUtil.saveLog("printConsumes:" + consume + ",rePrint:" + rePrint);
        }
        return true;
    }

    /**
     * 将Unicode汉字转换为GBK汉字
     *
     * @param source 待转换的字符串
     * @return 转换后的GBK，编码不支持时返回原字符串
     */
    private String UnicodeToGBK(String source) {
        String target;
        try {
            // GBK bytes read back as ISO-8859-1 give one char (0 to 255) per byte, so the string
            // length equals the GBK byte count.
            target = new String(source.getBytes("GBK"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            target = source;
        }
        return target;
    }

    private void sendString(String tString) {

        tString = UnicodeToGBK(tString);
        try {
            for (int i = 0; i < tString.length(); i++) {
                Log.i(TAG, "sendString," + i + " = " + Integer.toHexString(tString.charAt(i)));
                // OutputStream.write(int) sends the low 8 bits, which after the conversion above
                // are exactly one GBK byte.
                mOutputStream.write(tString.charAt(i));
            }
        } catch (IOException e) {

            // An IO error ends the print; printString rethrows it to the caller.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Every string and every command costs at least 100 ms, so a voucher's total time grows
        // with its number of send calls.
        sleep(100);
    }

    private void sendCommand(int... command) {

        try {
            for (int i = 0; i < command.length; i++) {
                // Each int is sent as one byte; values above 0xFF keep only their low 8 bits.
                mOutputStream.write(command[i]);
            }
        } catch (IOException e) {

            e.printStackTrace();
            throw new RuntimeException(e);
        }

        sleep(100);
    }

    private void sleep(int ms) {

        try {
            // An InterruptedException is printed and dropped, so the pause can end early.
            Thread.sleep(ms);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
        // Returns the cached port when one exists, so preferences are read only until a port
        // opens.
        if (mSerialPort == null) {
            /* Read serial port parameters */
            SharedPreferences sp = context.getSharedPreferences("android_serialport_api.sample_preferences", Context.MODE_PRIVATE);
            String path = sp.getString("DEVICE", "");
            // Integer.decode accepts decimal, "0x" hex or leading-zero octal; an absent key yields
            // "-1".
            int baudrate = Integer.decode(sp.getString("BAUDRATE", "-1"));

            /* Check parameters */
            if ((path.length() == 0) || (baudrate == -1)) {
                // Used when DEVICE is empty or BAUDRATE is absent or -1, e.g. BAUDRATE "9600" with
                // an empty DEVICE still falls back to both defaults.
                path = "/dev/ttyS2";
                baudrate = 115200;
            }

            /* Open the serial port */
            try {
                // Failures here are only logged, leaving mSerialPort null and returning null.
                mSerialPort = new SerialPort(new File(path), baudrate, 0);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (java.lang.Error e) {
                // Errors such as a failed native load are caught as well, so none of them reach
                // open as an exception.
                System.out.println("打印机 - error:" + e);
            }
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    private void onDataReceived(final byte[] buffer, final int size, int n) {

        Log.i(TAG, "onDataReceived==============");

        // Decoded with the platform default charset, for logging and for the text passed to
        // msgCallback.
        String tString = new String(buffer, 0, size);

        String StrAnalyze = "";

        Log.i(TAG, "onDataReceived.==============ReadThread,size : " + size);
        Log.i(TAG, "onDataReceived.==============ReadThread,buffer : " + tString);
        for (int i = 0; i < tString.length(); i++) {
            Log.i(TAG, "6.     ===" + i + " : " + tString.charAt(i));
            Log.i(TAG, "7.(int)===" + i + " : " + (int) tString.charAt(i));
            StrAnalyze += Integer.toHexString(tString.charAt(i));
            StrAnalyze += " ";
        }

        // n cycles 0 to 4 as supplied by ReadThread1; the condition changes only the log label.
        if (n >= 3 && tString.length() > 10) {
            Log.i(TAG, "TVSerialRx*setText:" + StrAnalyze);
        } else {
            Log.i(TAG, "TVSerialRx*append:" + StrAnalyze);
        }

        // Only the first chunk received by this service object reaches msgCallback.
        if (!warningAlertFlag) {
            if (msgCallback != null) {
                msgCallback.callback(tString);
            }
            warningAlertFlag = true;
        }
    }

    /**
     * Same read loop as ReadThread1, but it reads this service's stream and counter and calls
     * onDataReceived directly.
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
                    // A null stream ends the thread at once, without reading.
                    if (mInputStream == null) return;
                    Log.i(TAG, "2.=============ReadThread");
                    size = mInputStream.read(buffer);
                    Log.i(TAG, "3.==============ReadThread,size : " + size);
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

                        // Wraps after 4, so the values passed are 0, 1, 2, 3, 4, 0 and so on.
                        n = n > 4 ? 0
                                : n;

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
