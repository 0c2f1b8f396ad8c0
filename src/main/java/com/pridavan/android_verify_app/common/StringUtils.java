/*
 * A blank check that trims before measuring, and a reader that drains an InputStream into memory
 * in 4 KB chunks.
 */
package com.pridavan.android_verify_app.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	/** null、空串或只有空白时为 true */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	/** 读出输入流的全部文本(UTF-8),读错时为已读到的部分 */
	public static String toConvertString(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int read;
			// Reading stops at -1, the end of the stream, and the stream is closed only on this
			// success path.
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// On a read error, the bytes gathered so far are decoded with the platform default
			// charset, not UTF-8.
			return new String(out.toByteArray());
		}
	}
}
