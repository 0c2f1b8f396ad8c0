/*
 * Appends one timestamped line per call to a log file on external storage, creating the directory
 * if needed. Any failure is printed and swallowed, so logging never throws to the caller.
 */
package com.pridavan.android_verify_app;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 运行日志:追加到 LVXIAOBAO/Log/errorlog.txt(LogUploadService 上传的文件)
 */
public class LogUtil {

	/**
	 * Synchronized so that lines from concurrent callers in this process are not mixed together.
	 */
	public static synchronized void saveLog(String msg) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LVXIAOBAO/Log/");
			dir.mkdirs();
			// The true flag opens the file in append mode, so earlier entries are kept.
			FileOutputStream out = new FileOutputStream(new File(dir, "errorlog.txt"), true);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			// Each line is a timestamp, a space and the message, ended with CRLF and encoded as
			// UTF-8.
			out.write((time + " " + msg + "\r\n").getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
