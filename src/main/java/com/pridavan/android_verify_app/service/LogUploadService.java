/*
 * Reads a saved error log file from external storage, appends any "data" string extra from the
 * starting intent, and uploads the combined text with ApiClient.uploadLog on a background thread.
 * The log file is deleted only after the upload reports success. The service stops itself once the
 * upload finishes, or straight away when there is nothing to send.
 */
package com.pridavan.android_verify_app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.api.ApiClient;
import com.pridavan.android_verify_app.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class LogUploadService extends Service
{

	@Override
	public IBinder onBind(Intent intent)
	{

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		
		String savePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/LVXIAOBAO/Log/";
		System.out.println("hahahah:" + savePath);
		File log = new File(savePath + "errorlog.txt");
		
		String data = null;
		try
		{
			if (log.exists())
			{	
				FileInputStream inputStream = new FileInputStream(log);
				data = StringUtils.toConvertString(inputStream);
				if (log != null)
				{
					System.out.println("log:" + log.getAbsolutePath() + "-"
							+ log.length());

				}
			}
		} catch (FileNotFoundException e)
		{
			System.out.println("err:" + intent.getStringExtra("data"));
			this.stopSelf();
			e.printStackTrace();
		}

		String extra = intent == null ? null : intent.getStringExtra("data");
		// With only one source present it is used alone; with both, the file text comes first,
		// then CRLF, then the extra, so "a" and "b" give "a\r\nb".
		data = data == null ? extra : extra == null ? data : data + "\r\n" + extra;
		if(!StringUtils.isEmpty(data))
		{
			// onStartCommand runs on the main thread, so the upload runs on a thread of its own.
			final String upload = data;
			new Thread() {
				public void run() {
					boolean result = ApiClient.uploadLog(
							((AppContext) getApplicationContext()), upload);
					if (result)
					{
						// The file is kept on failure, so its content can be sent again on the
						// next start.
						log.delete();
					}
					System.out.println("result:" + result);
					// onStartCommand has already returned by now, so the worker thread ends the
					// service itself once the upload is done.
					LogUploadService.this.stopSelf();
				}
			}.start();
		} else
		{
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	

}
