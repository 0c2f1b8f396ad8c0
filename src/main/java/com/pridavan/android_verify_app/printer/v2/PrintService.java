/*
 * Builds printer byte sequences: text encoded as GBK or UTF-16LE with a trailing newline, and
 * bitmaps as an ESC/POS GS v 0 raster image. The three static status flags are shared, mutable
 * process-wide fields that this class only declares.
 */
package com.pridavan.android_verify_app.printer.v2;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 打印数据(ESC/POS)与打印机状态:isFull 流控已满,getState 正在查询状态,printState 查询到的状态(0 为就绪)
 */
public class PrintService {

	public static boolean isFull = false;
	public static boolean getState = false;
	public static byte printState = 0;

	/** GBK 文本,以换行结束 */
	public byte[] getText(String text) {
		try {
			return (text + "\n").getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			return (text + "\n").getBytes();
		}
	}

	/** UTF-16LE 文本,以换行结束 */
	public byte[] getTextUnicode(String text) {
		try {
			return (text + "\n").getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			return (text + "\n").getBytes();
		}
	}

	/** 位图:GS v 0 光栅图,深色像素打印 */
	public byte[] getImage(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Each row packs 8 pixels per byte, rounded up; for example width 100 gives 13 bytes, with
		// the last 4 bits left blank.
		int bytesPerRow = (width + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1D);
		out.write(0x76);
		out.write(0x30);
		out.write(0x00);
		// After mode 0, the width in bytes and the height in dots follow, each as a little-endian
		// 16-bit value.
		out.write(bytesPerRow & 0xff);
		out.write((bytesPerRow >> 8) & 0xff);
		out.write(height & 0xff);
		out.write((height >> 8) & 0xff);
		for (int y = 0; y < height; y++) {
			for (int b = 0; b < bytesPerRow; b++) {
				int value = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = b * 8 + bit;
					if (x < width) {
						int pixel = bmp.getPixel(x, y);
						// Luminance uses weights 30/59/11, and a dot prints only if the pixel is
						// mostly opaque and darker than mid-gray; for example pure red gives 76
						// and prints.
						int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
						if (Color.alpha(pixel) > 127 && gray < 128) {
							// The leftmost pixel of each group goes in the high bit.
							value |= 0x80 >> bit;
						}
					}
				}
				out.write(value);
			}
		}
		out.write(0x0A);
		return out.toByteArray();
	}
}
