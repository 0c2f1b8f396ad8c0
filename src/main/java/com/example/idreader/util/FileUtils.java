package com.example.idreader.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds one static helper for saving a photo of the card.
 */
public class FileUtils {
	/**
	 * Saves the photo as a JPEG in the app's external files folder; returns its path, or null when it
	 * could not be written.
	 */
	public static String saveImg(Bitmap bitmap, Context context) {
		// The millisecond timestamp keeps photos apart, so an earlier file is never overwritten.
		File file = new File(context.getExternalFilesDir(null), "idcard_" + System.currentTimeMillis() + ".jpg");
		// The stream is closed on both paths, even when compress throws.
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
