/*
 * Writes a bitmap to a file path as PNG, creating the parent directories first. A null bitmap
 * writes nothing.
 */
package com.pridavan.android_verify_app.common;

import android.graphics.Bitmap;

import com.pridavan.android_verify_app.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/** 把图片以 PNG 存到 path */
	public static void saveImageToSD(AppContext context, String path, Bitmap bitmap, int quality) throws IOException {
		if (bitmap == null) {
			return;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
		out.close();
	}
}
