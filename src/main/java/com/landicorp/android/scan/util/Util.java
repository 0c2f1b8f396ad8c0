package com.landicorp.android.scan.util;

/**
 * 日志辅助
 */
public class Util {

	/**
	 * The caller's place in the source, as "[File:line method] ", to start a log line with.
	 */
	public static String getMethodLine() {
		// Index 0 is getStackTrace and 1 is this method, so 2 is the direct caller. Calling it
		// through another helper shifts the result.
		StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
		return "[" + caller.getFileName() + ":" + caller.getLineNumber() + " " + caller.getMethodName() + "] ";
	}

	/**
	 * The bytes as hex digits, with a space between bytes when spaced is true.
	 */
	public static String byte2string(byte[] data, boolean spaced) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (spaced && i > 0) {
				sb.append(' ');
			}
			// Example: {0x0A, 0xFF} gives "0A FF" when spaced and "0AFF" when not; empty input
			// gives "".
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
