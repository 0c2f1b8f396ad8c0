/*
 * Pager adapter over a fixed array of views, reused by modulo across 1000 positions. It records
 * the current and previous primary positions for the page listener.
 */
package com.pridavan.android_verify_app.calendar.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 轮换使用少数几个页面的“无限”页适配器:第 position 页是 views[position % views.length]
 */
public class CustomViewPagerAdapter<V extends View> extends PagerAdapter {

	private V[] views;
	/**
	 * Both stay -1 until the pager first reports a primary item.
	 */
	private int primary = -1;
	private int previous = -1;

	public CustomViewPagerAdapter(V[] views) {
		this.views = views;
	}

	public V[] getAllItems() {
		return views;
	}

	/** 当前页与之前的页(页序号) */
	int getPrimary() {
		return primary;
	}

	int getPrevious() {
		return previous;
	}

	@Override
	public int getCount() {
		// Fixed page count: positions run from 0 to 999 and wrap onto the views by modulo.
		return 1000;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		V view = views[position % views.length];
		// A reused view may still be attached from another position. It must be detached first,
		// because addView throws for a view that already has a parent.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	/**
	 * Views are left attached here; instantiateItem detaches them when they are reused.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Repeated calls for the same position leave previous unchanged.
		if (position != primary) {
			previous = primary;
			primary = position;
		}
	}
}
