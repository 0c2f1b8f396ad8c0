/*
 * Serves two roles. Its factory methods wrap network, HTTP and JSON failures in a checked
 * exception whose message starts with the cause's text. A single, lazily created instance also
 * acts as the uncaught-exception handler. In that role it turns the throwable's stack trace into a
 * string, starts LogUploadService with that string under the "data" extra, and then passes the
 * crash to whichever handler was the default when the instance was built.
 */
package com.pridavan.android_verify_app;

import android.content.Intent;

import com.pridavan.android_verify_app.service.LogUploadService;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 应用程序异常:网络、HTTP 状态或数据解析出错;
 * 也是 AppContext 启动时设置的崩溃处理:未捕获异常的报告随运行日志由 LogUploadService 上传
 */
public class AppException extends Exception implements Thread.UncaughtExceptionHandler {

	/**
	 * Shared handler instance, created once by getAppExceptionHandler and then reused.
	 */
	private static AppException handler;

	/** 系统默认的处理(结束应用) */
	private transient Thread.UncaughtExceptionHandler defaultHandler;

	private AppException() {
		// Read before this instance is installed, so it holds the previous default and not this
		// object. The message-building constructor leaves it null.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	private AppException(String message, Exception cause) {
		super(message, cause);
	}

	public static AppException http(int code) {
		// No cause is attached and the message is only the status, e.g. code 404 gives "HTTP 404".
		return new AppException("HTTP " + code, null);
	}

	public static AppException http(Exception e) {
		return new AppException("HTTP 错误:" + e, e);
	}

	public static AppException network(Exception e) {
		return new AppException("网络异常:" + e, e);
	}

	public static AppException json(Exception e) {
		return new AppException("数据解析异常:" + e, e);
	}

	/**
	 * Synchronized so that two first calls running at once cannot each create a handler.
	 */
	public static synchronized AppException getAppExceptionHandler() {
		if (handler == null) {
			handler = new AppException();
		}
		return handler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter report = new StringWriter();
		ex.printStackTrace(new PrintWriter(report));
		AppContext context = AppContext.getAppContext();
		// Runs before the crash is passed to the default handler, which may end the process.
		context.startService(new Intent(context, LogUploadService.class).putExtra("data", report.toString()));
		// Null when no default handler existed at construction, or when this object came from the
		// message constructor.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
