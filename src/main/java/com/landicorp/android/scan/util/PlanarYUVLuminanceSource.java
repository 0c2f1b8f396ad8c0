package com.landicorp.android.scan.util;

import android.graphics.Bitmap;

/**
 * 预览帧(YUV)转灰度图
 */
public class PlanarYUVLuminanceSource {

	/**
	 * The grey picture of a part of a YUV preview frame: its luminance (Y) plane, which comes first
	 * in the frame, from left/top, width by height.
	 */
	public Bitmap toBitmap(byte[] yuv, int dataWidth, int dataHeight, int left, int top, int width, int height) {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Example: dataWidth 1280, top 120, left 320 gives 153920 for the first row. The
			// region must lie inside the frame, or the array index runs out.
			int offset = (top + y) * dataWidth + left;
			for (int x = 0; x < width; x++) {
				// Java bytes are signed; the mask turns -128 into 128.
				int grey = yuv[offset + x] & 0xFF;
				// Copies grey into R, G and B: 0x80 gives 0xFF808080.
				pixels[y * width + x] = 0xFF000000 | (grey * 0x00010101);
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
