package com.landicorp.android.scan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件保存
 */
public class FileUtils {
	private static final String TAG = "ScanDecoder_FileUtils";

	/**
	 * Saves the picture as PNG in the ScanDecoder folder of the external storage, named by name and
	 * the time.
	 */
	public static void saveBitmap(Bitmap bitmap, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "ScanDecoder");
		// The mkdirs result is not checked. A missing folder shows up as an IOException from the
		// stream, which is logged.
		dir.mkdirs();
		File file = new File(dir, name + "_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// Closed even when compress throws.
				out.close();
			}
			Log.i(TAG, Util.getMethodLine() + "saved " + file);
		} catch (IOException e) {
			Log.e(TAG, Util.getMethodLine() + "save " + file + " failed: " + e);
		}
	}

	/**
	 * The same, the name telling whether the frame was decoded.
	 */
	public static void saveBitmap(Bitmap bitmap, String name, boolean success) {
		// Example: "frame" with success true gives "frame_success_<millis>.png".
		saveBitmap(bitmap, name + (success ? "_success" : "_fail"));
	}

	/**
	 * Makes the folder where the decoder keeps its certification, and gives its path.
	 */
	public static String creatDecodeCertificationDir(Context context) {
		// Internal app storage. An existing folder is reused and its path is still returned.
		File dir = new File(context.getFilesDir(), "decodeCertification");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
