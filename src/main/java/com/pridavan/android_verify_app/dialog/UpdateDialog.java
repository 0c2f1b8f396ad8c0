/*
 * Asks the user whether to update, and on confirmation downloads downPath into the app cache
 * directory on a background thread, then opens the package installer on the file. The constructor
 * shows the dialog itself, so creating the object starts the flow. Results cross to the UI thread
 * through a Handler: what 0 carries a percent in arg1, what 1 carries the File, and any other
 * value means failure.
 */
package com.pridavan.android_verify_app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新:询问后下载 downPath 的安装包,下载完成后打开安装。
 */
public class UpdateDialog {

	private String downPath;
	private Activity activity;
	private ProgressDialog progressDialog;

	public UpdateDialog(String downPath, Activity activity) {
		this.downPath = downPath;
		this.activity = activity;
		new AlertDialog.Builder(activity)
				.setTitle("版本更新")
				.setMessage("发现新版本，是否立即更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	/**
	 * Must run on the UI thread, because the no-argument Handler binds to the current thread's
	 * Looper and the dialogs are created here.
	 */
	private void download() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					progressDialog.setProgress(msg.arg1);
					return;
				}
				// Any message other than a progress update ends the download, so the dialog is
				// dismissed before either outcome is handled.
				progressDialog.dismiss();
				if (msg.what == 1) {
					install((File) msg.obj);
				} else {
					Toast.makeText(activity, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				// The file name is the part of the URL after the last '/'; for example
				// ".../app-v2.apk" is saved as "app-v2.apk".
				File apk = new File(activity.getCacheDir(), downPath.substring(downPath.lastIndexOf('/') + 1));
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(downPath).openConnection();
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(20000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new java.io.IOException("HTTP " + conn.getResponseCode());
					}
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					int read;
					long done = 0;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						done += read;
						// getContentLength is -1 when the size is unknown, so progress is posted
						// only for a known size, as done*100/length; for example 4096 of 8192
						// bytes gives 50.
						if (length > 0) {
							handler.sendMessage(handler.obtainMessage(0, (int) (done * 100 / length), 0));
						}
					}
					out.close();
					in.close();
					handler.sendMessage(handler.obtainMessage(1, apk));
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
