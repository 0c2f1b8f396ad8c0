/*
 * Serial-port PrinterClass using the same poll-before-write scheme. The receive listener stores
 * status bytes in PrintService's static fields, which getBufferState polls before every write, and
 * it also forwards each received chunk to a Handler. Text, Unicode text and bitmaps are turned
 * into bytes by PrintService and sent through write. printString renders a ticket into a
 * 384-pixel-wide image and prints it, returning false on any exception. The scan, connect and
 * state methods take no action and return fixed values.
 */
package com.pridavan.android_verify_app.printer.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.pridavan.android_verify_app.bean.GdsConsume;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PrinterClassSerialPort implements PrinterClass {
    private final static String TAG = "PrinterClassSerialPort";

    /**
     * Status lives in static PrintService fields shared with every instance, so only one status
     * wait should run at a time.
     */
    SerialPortHelper serialPort = null;
    PrintService printservice = new PrintService();
    String device = "/dev/ttyMT0";
    public int baudrate = 115200;// 波特率
    boolean iswrite = false;
    boolean canWrite = false;
    /**
     * Must be non-null: the receive listener posts to it for every non-empty chunk.
     */
    private Handler mHandler;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public PrinterClassSerialPort(Handler _mHandler) {
        mHandler = _mHandler;
        serialPort = new SerialPortHelper();
        // Attached before the port opens, so early replies are handled.
        serialPort.mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
            @Override
            public void onDataReceivedListener(final byte[] buffer, final int size) {
                Log.i(TAG, "get printer recive data:" + byteToString(buffer, size));
                if (size > 0) {
                    if (iswrite) {
                        if (buffer[0] == 0) {
                            canWrite = true;
                        } else {
                            canWrite = false;
                            serialPort.Write(new byte[]{0x0A});
                        }
                        iswrite = false;
                    }
                    // XOFF (0x13) and XON (0x11) only toggle isFull; any other first byte is
                    // stored as printState while a status request is pending.
                    if (buffer[0] == 0x13) {
                        PrintService.isFull = true;
                        Log.i(TAG, "0x13:");
                    } else if (buffer[0] == 0x11) {
                        PrintService.isFull = false;
                        Log.i(TAG, "0x11:");
                    } else if (PrintService.getState) {
                        PrintService.getState = false;
                        PrintService.printState = buffer[0];
                    }
                    // 把收到的数据转发给 Handler
                    mHandler.obtainMessage(2, size, -1, buffer).sendToTarget();
                }
            }
        });
        serialPort.OpenSerialPort(device, baudrate);
    }

    /**
     * Polls every 10 ms, up to timeout/10 times, until the callback stores status 0 in reply to
     * one of these requests; a state left by an earlier print is cleared first.
     */
    private boolean getBufferState(final int timeout) {
        PrintService.printState = -1;
        // timeout/10 passes: 10000 gives 1000 requests about 10 ms apart, while a timeout under 10
        // gives none and returns false.
        for (int i = 0; i < timeout / 10; i++) {
            PrintService.getState = true;// 获取打印机缓冲区状态
            serialPort.Write(new byte[]{0x1B, 0x76});// 获取打印机缓冲区状态
            // Only 0 means ready; a nonzero status keeps polling until the timeout.
            if (PrintService.printState == 0) {
                PrintService.getState = false;
                return true;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Stops the listener from storing late replies.
        PrintService.getState = false;
        return false;
    }

    /**
     * A failed close skips the reopen and returns false, with the new rate kept for the next open.
     */
    public boolean setSerialPortBaudrate(final int _baudrate) {
        baudrate = _baudrate;
        return serialPort.CloseSerialPort() && serialPort.OpenSerialPort(device, baudrate);
    }

    @Override
    public void scan() {
    }

    @Override
    public List<Device> getDeviceList() {
        return null;
    }

    @Override
    public void stopScan() {
    }

    @Override
    public boolean connect(String addr) {
        return false;
    }

    @Override
    public boolean disconnect() {
        return false;
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void setState(int state) {
    }

    @Override
    public boolean open(Context context) {
        return serialPort.OpenSerialPort(device, baudrate);
    }

    @Override
    public boolean IsOpen() {
        return false;
    }

    @Override
    public boolean close(Context context) {
        return serialPort.CloseSerialPort();
    }

    @Override
    public boolean write(byte[] data) {
        // Waits up to 10 seconds for a ready status before sending anything.
        if (getBufferState(1000 * 10)) { //缓冲区状态判断
            return serialPort.Write(data);
        }
        return false;
    }

    @Override
    public boolean printText(String text) {
        byte[] data = printservice.getText(text);
        return write(data);
    }

    @Override
    public boolean printImage(Bitmap bitMap) {
        byte[] data = printservice.getImage(bitMap);
        return write(data);
    }

    @Override
    public boolean printUnicode(String text) {
        // Same path as printText, but the bytes come from PrintService's Unicode conversion.
        byte[] data = printservice.getTextUnicode(text);
        return write(data);
    }

    /**
     * 将字节数组转换为String类型。
     *
     * @param b   字节数组
     * @param len 要转换的长度
     * @return String 字节数组的String表示
     */
    public static String byteToString(byte[] b, int len) {
        byte high, low;
        byte maskHigh = (byte) 0xf0;
        byte maskLow = 0x0f;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // For 0xAF this yields -6, which findHex turns into 'A', so the output is "AF ".
            high = (byte) ((b[i] & maskHigh) >> 4);
            low = (byte) (b[i] & maskLow);
            buf.append(findHex(high));
            buf.append(findHex(low));
            buf.append(" ");
        }
        return buf.toString();
    }

    private static char findHex(byte b) {
        int t = b;
        // Adding 16 undoes the sign extension from shifting a negative byte.
        t = t < 0 ? t + 16 : t;
        if ((0 <= t) && (t <= 9)) {
            return (char) (t + '0');
        }
        return (char) (t - 10 + 'A');
    }

    /**
     * Uses the first element for every field and the list size as the count; an empty list or null
     * card number is caught and gives false.
     */
    @Override
    public boolean printString(List<GdsConsume> printConsumes, boolean isReprint) {
        StringBuffer sb = new StringBuffer();
        try {
            int currUseNum = printConsumes.size();
            GdsConsume consume = printConsumes.get(0);
            String cardNo = consume.getNum();
            String date = sdf1.format(new Date());
            String type = " 验证打印";
            if (isReprint) {
                type = " 重复打印，请核对是否已换票";
                date = consume.getTime();
            } else {
                cardNo = consume.getCurrNo();
            }
            String s = "";
            while (true) {
                // "ABCDEFGHI" becomes "ABCD EFGH I"; a number of four or fewer characters is
                // printed unchanged.
                if (4 < cardNo.length()) {
                    s += cardNo.substring(0, 4) + " ";
                    cardNo = cardNo.substring(4, cardNo.length());
                } else {
                    s += cardNo;
                    break;
                }
            }

            sb.append(consume.getName());
            sb.append("\r\n游客姓名： " + consume.getContactName());
            sb.append("\r\n电子票号： " + s);
            if (!isReprint) {
                sb.append("\r\n消费数量: " + currUseNum);
            } else {
                // A reprint prints a count of 1 and rewrites the caller's CurrNo to Num.
                currUseNum = 1;
                consume.setCurrNo(consume.getNum());
                sb.append("\r\n打印数量: " + 1);
            }
            sb.append("\r\n消费日期: " + date);
            sb.append("\r\n打印类型:" + type);
            // Six date digits, then the count, then CurrNo; a count of 3 with CurrNo "77" ends in
            // "377".
            sb.append("\r\n 流水号: " + sdf.format(new Date()) + currUseNum + consume.getCurrNo());
            sb.append("\r\n尊敬的客户，请妥善保管您的打印凭证，本凭证不挂失、不退货、并于当日兑换有效，过期作废！");
            sb.append("\r\n-------------------------------");
            sb.append("\r\n      客服热线：4000-123-456");

            // StaticLayout wraps at the 384-pixel width, and text below 468 pixels is not kept.
            Bitmap bitmap= Bitmap.createBitmap(384,468, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            TextPaint textPaint = new TextPaint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(25);
            StaticLayout staticLayout = new StaticLayout(sb.toString(), textPaint,
                    bitmap.getWidth(),
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 0.0f, true);
            staticLayout.draw(canvas);
            return printImage(bitmap);
        } catch (Exception e) {
            // The exception is only logged, so the method falls through to return false.
            e.printStackTrace();
        }
        return false;
    }
}
