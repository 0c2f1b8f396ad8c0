/*
 * Drives a printer on a fixed serial device. Each print call turns text or a bitmap into bytes
 * through PrintService, waits until the printer reports its buffer ready, then writes. Readiness
 * arrives through the receive listener set in the constructor: it feeds convertMsg, which stores
 * the status byte in PrintService's static printState while getBufferState polls it, and which
 * also handles XON/XOFF bytes and paper, heat and voltage alerts. The printString variants lay a
 * ticket out as text, draw it on a 384-pixel-wide bitmap and print that image.
 */
package com.pridavan.android_verify_app.printer.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.printer.MsgCallback;
import com.pridavan.android_verify_app.printer.MyPrintService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyPrinterService2 implements MyPrintService {
    private final static String TAG = "MyPrinterService2";

    /**
     * Created in the constructor; its mSerialPort carries the receive listener for the whole life
     * of this object.
     */
    SerialPortHelper serialPort = null;
    PrintService printservice = new PrintService();
    /**
     * Device path and rate used by every open; assigning baudrate directly takes effect only at
     * the next open.
     */
    String device = "/dev/ttyMT0";
    public int baudrate = 115200;
    /**
     * When iswrite is set, convertMsg treats the next reply as the answer to a write check, stores
     * it in canWrite and clears iswrite.
     */
    boolean iswrite = false;
    boolean canWrite = false;
    private Context context;
    private MsgCallback msgCallback;
    /**
     * Six digits, two each for year, month and day, used as the serial number prefix.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The listener is attached before the port is opened, so bytes the printer sends right after
     * opening still reach convertMsg. The result of opening is not checked here; open can be
     * called again.
     */
    public MyPrinterService2(MsgCallback msgCallback, Context context) {
        this.msgCallback = msgCallback;
        this.context = context;
        serialPort = new SerialPortHelper();

        serialPort.mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
            @Override
            public void onDataReceivedListener(final byte[] buffer, final int size) {
                Log.i(TAG, "get printer recive data:" + byteToString(buffer,size));
                convertMsg(buffer, size);
            }
        });

        serialPort.OpenSerialPort(device, baudrate);
    }

    /**
     * Only buffer[0] is examined and the rest of the chunk is ignored; an empty chunk changes
     * nothing.
     */
    private void convertMsg(byte[] buffer, final int size) {
        if (size > 0) {

            // One-shot handling: a first byte of 0 sets canWrite, any other byte clears it and
            // sends 0x0A, and iswrite is then cleared so later bytes skip this block.
            if (iswrite) {
                if (buffer[0] == 0) {
                    canWrite = true;
                } else {
                    canWrite = false;
                    serialPort.Write(new byte[]{0x0A});
                }

                iswrite = false;
            }

            // 0x13 (XOFF) marks the printer buffer full and 0x11 (XON) marks it free, so neither
            // is ever taken as a status reply. Any other first byte becomes printState only while
            // getBufferState has a request outstanding, and getState is cleared so later bytes
            // cannot overwrite it.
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

            Log.i(TAG, "readBuf:" + buffer[0]);

            String msg = null;

            // This chain repeats the XON/XOFF flags and leaves msg null for them, so they never
            // reach the callback.
            if (buffer[0] == 0x13) {//带流控
                PrintService.isFull = true;
            } else if (buffer[0] == 0x11) {//带流控
                PrintService.isFull = false;
            } else if (buffer[0] == 0x08) {
                msg = "缺纸";
            } else if (buffer[0] == 0x01) {
                msg = "正在打印";
            } else if (buffer[0] == 0x04) {
                msg = "温度过高";
            } else if (buffer[0] == 0x02) {
                msg = "低电压";
            }

            if (msgCallback != null && msg != null) {
                msgCallback.callback(msg);
            }
        }
    }

    /**
     * timeout is in milliseconds and polled every 10 ms, so 10000 gives up to 1000 status
     * requests; a timeout under 10 never polls and returns false. A state left by an earlier
     * print is cleared first, so only a reply to this wait counts.
     */
    private boolean getBufferState(int timeout) {
        PrintService.printState = -1;
        for (int i = 0; i < timeout / 10; i++) {
            // The request is sent again on each pass, and each one awaits its answer; the answer
            // arrives on the receive callback, which writes printState.
            PrintService.getState = true;
            serialPort.Write(new byte[]{0x1B, 0x76});
            // Only status 0 counts as ready. A nonzero reply such as 0x08 does not end the wait
            // early: the next pass sets getState again and the loop keeps polling until the
            // timeout.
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
        // Cleared on timeout so status bytes arriving late are no longer stored in printState.
        PrintService.getState = false;
        return false;
    }

    /**
     * The field is updated first. Because of &&, a failed close skips the reopen and returns
     * false, leaving the new rate stored but not applied.
     */
    public boolean setSerialPortBaudrate(int _baudrate) {
        baudrate = _baudrate;
        return serialPort.CloseSerialPort() && serialPort.OpenSerialPort(device, baudrate);
    }

    @Override
    public boolean open(Context context) {
        return serialPort.OpenSerialPort(device, baudrate);
    }

    @Override
    public boolean close(Context context) {
        return serialPort.CloseSerialPort();
    }

    @Override
    public boolean write(byte[] data) {
        // Blocks the caller for up to 10 seconds of polling; data is sent only after a ready
        // reply, otherwise false is returned with nothing written.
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
    public boolean printImage(Bitmap bmp) {
        byte[] data = printservice.getImage(bmp);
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
            // The shift works on a sign-extended int, so for byte 0xAF high becomes -6, which
            // findHex maps to 'A'. Low is 15, giving "F", so the output is "AF ". len must not
            // exceed b.length.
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
        // A negative byte gives a high nibble between -8 and -1, and adding 16 maps it to 8 to 15;
        // values 10 to 15 become 'A' to 'F'.
        t = t < 0 ? t + 16 : t;
        if ((0 <= t) && (t <= 9)) {
            return (char) (t + '0');
        }
        return (char) (t - 10 + 'A');
    }

    /**
     * Prints one ticket for the whole list: all details come from the first element and the count
     * is the list size. An empty list or a null card number fails inside the try and surfaces as a
     * RuntimeException.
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
            // A reprint shows the stored time and the full Num; a fresh print shows the current
            // time and CurrNo.
            if (isReprint) {
                type = " 重复打印，请核对是否已换票";
                date = consume.getTime();
            } else {
                cardNo = consume.getCurrNo();
            }
            String s = "";
            // Groups the number in fours: "1234567890" gives "1234 " then "5678 ", and the
            // remaining "90" ends the loop, giving "1234 5678 90"; an exact multiple such as
            // "12345678" gets no trailing space.
            while (true) {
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
                // For a reprint the count is forced to 1 and the passed object's CurrNo is
                // overwritten with Num, so the serial line uses Num and the caller sees the
                // change.
                currUseNum = 1;
                consume.setCurrNo(consume.getNum());
                sb.append("\r\n打印数量: " + 1);
            }
            sb.append("\r\n消费日期: " + date);
            sb.append("\r\n打印类型:" + type);
            // Serial is yyMMdd date, then quantity, then CurrNo; for example, "240105" + "2" +
            // "A1" gives "2401052A1" style text.
            sb.append("\r\n 流水号: " + sdf.format(new Date()) + currUseNum + consume.getCurrNo());
            sb.append("\r\n尊敬的客户，请妥善保管您的打印凭证，本凭证不挂失、不退货、并于当日兑换有效，过期作废！");
            sb.append("\r\n-------------------------------");
            sb.append("\r\n      客服热线：4000-123-456");

            // Width 384 is the wrap width given to StaticLayout below; lines that fall past 468
            // pixels down are not kept in the bitmap.
            Bitmap bitmap= Bitmap.createBitmap(384,468, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            TextPaint textPaint = new TextPaint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLACK);
            // Text size is in pixels, and the layout uses 1.0 spacing with no extra line gap.
            textPaint.setTextSize(25);
            StaticLayout staticLayout = new StaticLayout(sb.toString(), textPaint,
                    bitmap.getWidth(),
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 0.0f, true);
            staticLayout.draw(canvas);
            // False when the printer never reported ready or the write failed.
            return printImage(bitmap);
        } catch (Exception e) {
            // Any failure, including one from PrintService or bitmap creation, is rethrown
            // unchecked with its message prefixed, while a printer that never reports ready gives
            // false instead.
            e.printStackTrace();
            throw new RuntimeException("打印出错：" + e.getMessage());
        }
    }

    /**
     * Builds the same ticket for a single object, but the printed count comes from getValidSize
     * rather than a list size.
     */
    @Override
    public boolean printString(GdsConsume consume, boolean isReprint) {
        StringBuffer sb = new StringBuffer();
        try {
            int currUseNum = consume.getValidSize();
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
                // As in the list variant, this mutates the caller's object so the serial number
                // ends with Num.
                currUseNum = 1;
                consume.setCurrNo(consume.getNum());
                sb.append("\r\n打印数量: " + 1);
            }
            sb.append("\r\n消费日期: " + date);
            sb.append("\r\n打印类型:" + type);
            sb.append("\r\n 流水号: " + sdf.format(new Date()) + currUseNum + consume.getCurrNo());
            sb.append("\r\n尊敬的客户，请妥善保管您的打印凭证，本凭证不挂失、不退货、并于当日兑换有效，过期作废！");
            sb.append("\r\n-------------------------------");
            sb.append("\r\n      客服热线：4000-123-456");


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
            e.printStackTrace();
            throw new RuntimeException("打印出错：" + e.getMessage());
        }
    }
}
