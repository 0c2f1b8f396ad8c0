/*
 * File helpers that build a cache subdirectory path, list the plain files directly inside a
 * directory, and delete those files.
 */
package com.pridavan.android_verify_app.common;

import com.pridavan.android_verify_app.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	/** 应用缓存下的目录(以 / 结尾),不存在时建立 */
	public static String getAppCache(AppContext context, String dir) {
		File file = new File(context.getCacheDir(), dir);
		file.mkdirs();
		// The trailing separator lets callers append a file name directly.
		return file.getAbsolutePath() + File.separator;
	}

	public static List<File> listPathFiles(String path) {
		List<File> files = new ArrayList<File>();
		File[] list = new File(path).listFiles();
		// listFiles returns null for a missing or unreadable path, and that case yields an empty
		// list.
		if (list != null) {
			for (File file : list) {
				// Subdirectories are skipped, so clearing a path does not recurse.
				if (file.isFile()) {
					files.add(file);
				}
			}
		}
		return files;
	}

	public static void clearFileWithPath(String path) {
		for (File file : listPathFiles(path)) {
			file.delete();
		}
	}
}
