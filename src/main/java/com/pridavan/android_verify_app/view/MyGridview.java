/*
 * Measures the grid as tall as all of its rows: the height spec is AT_MOST Integer.MAX_VALUE
 * shifted right by two, the largest size a MeasureSpec's 30-bit size field can hold.
 */
package com.pridavan.android_verify_app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在 ScrollView 中的 GridView:按全部格子的高度展开
 */
public class MyGridview extends GridView {

	public MyGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
