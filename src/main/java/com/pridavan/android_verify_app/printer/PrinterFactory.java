/*
 * Picks a print service by device build. When Build.PRODUCT or Build.BOARD equals "ww808_emmc", it
 * returns a MyPrinterService2. On any other device it constructs a MyPrinterService1 but returns
 * null, so callers must handle null.
 */
package com.pridavan.android_verify_app.printer;

import android.content.Context;
import android.os.Build;

import com.pridavan.android_verify_app.printer.v1.MyPrinterService1;
import com.pridavan.android_verify_app.printer.v2.MyPrinterService2;

public class PrinterFactory {

    public static MyPrintService getPrintService(Context context, MsgCallback callback) {
        MyPrintService service = null;
        String product = Build.PRODUCT;
        String board = Build.BOARD;
        if ("ww808_emmc".equals(product) || "ww808_emmc".equals(board)) {
            service = new MyPrinterService2(callback, context);
        } else {
            // v1 打印服务只构造，不作为返回值
            new MyPrinterService1(callback, context);
        }
        return service;
    }
}
