/*
 * When a page is selected, works out which page was shown before and makes the new page show that
 * page's month shifted by the distance between the two positions.
 */
package com.pridavan.android_verify_app.calendar.widget;

import android.support.v4.view.ViewPager;

/**
 * 翻页时让新的一页显示相邻的月份
 */
public class CalendarViewPagerLisenter implements ViewPager.OnPageChangeListener {

	private CustomViewPagerAdapter<CalendarView> adapter;

	public CalendarViewPagerLisenter(CustomViewPagerAdapter<CalendarView> adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onPageSelected(int position) {
		// 新页可能已被 setPrimaryItem 记下,也可能还没有
		int from = adapter.getPrimary() == position ? adapter.getPrevious() : adapter.getPrimary();
		// -1 means no page has been primary yet, so there is no month to step from.
		if (from < 0 || from == position) {
			return;
		}
		CalendarView[] views = adapter.getAllItems();
		// E.g. moving from position 500 to 501 shows the month after page 500's month. Both
		// positions map onto the reused views by modulo.
		views[position % views.length].showMonth(views[from % views.length].getShowMonth().addMonths(position - from));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
