/*
 * Builds an array of count calendar pages that all share one callback object, so events from any
 * page reach the same handler. A count of zero gives an empty array, and a negative count throws
 * NegativeArraySizeException.
 */
package com.pridavan.android_verify_app.calendar.doim;

import android.content.Context;

import com.pridavan.android_verify_app.calendar.widget.CalendarView;

public class CalendarViewBuilder {

	/** 建 count 个显示本月的日历页,供 ViewPager 轮换使用 */
	public CalendarView[] createMassCalendarViews(Context context, int count, CalendarView.CallBack callBack) {
		CalendarView[] views = new CalendarView[count];
		for (int i = 0; i < count; i++) {
			views[i] = new CalendarView(context, callBack);
		}
		return views;
	}
}
