/*
 * Mutable year-month-day value with public fields, plus a factory for today, month arithmetic and
 * a same-day check.
 */
package com.pridavan.android_verify_app.calendar.doim;

import java.util.Calendar;

/**
 * 日历上的一天(month 从 1 起)
 */
public class CustomDate {

	public int year;
	public int month;
	public int day;

	public CustomDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public static CustomDate today() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1.
		return new CustomDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** 前后第 n 个月的 1 日 */
	public CustomDate addMonths(int n) {
		// Counts months as one running total so that carries cross years, e.g. year 10, month 12
		// plus 1 gives 120+11+1 = 132, which is year 11, month 1.
		int m = year * 12 + (month - 1) + n;
		return new CustomDate(m / 12, m % 12 + 1, 1);
	}

	public boolean isSameDay(CustomDate other) {
		return other != null && year == other.year && month == other.month && day == other.day;
	}
}
