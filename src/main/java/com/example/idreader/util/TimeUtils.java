package com.example.idreader.util;

public class TimeUtils {
	private static final long MIN_CLICK_INTERVAL = 1000L;
	/**
	 * Static, so every caller shares one timer.
	 */
	private static long lastClickTime;

	/**
	 * True when the previous tap came less than a second ago.
	 */
	public static boolean isFastClick() {
		long time = System.currentTimeMillis();
		// A fast tap leaves lastClickTime as it is, so repeated taps do not push the window on.
		if (time - lastClickTime < MIN_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
