/*
 * Printer operations that PrinterFactory hands out: open and close take a Context, and every print
 * or raw write returns a boolean. Consume records can be printed one at a time or as a list, each
 * with a citationCopy flag.
 */
package com.pridavan.android_verify_app.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.pridavan.android_verify_app.bean.GdsConsume;

import java.util.List;

public interface MyPrintService {
    boolean open(Context context);
    boolean close(Context context);
    boolean printImage(Bitmap bitmap);
    boolean printText(String text);
    boolean printString(GdsConsume consume, boolean citationCopy);
    boolean printString(List<GdsConsume> consumePrints, boolean citationCopy);
    boolean write(byte[] bytes);
}
