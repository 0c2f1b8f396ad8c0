/*
 * Draws one month as a 6x7 grid of day numbers, highlights today, and reports clicks, cell height
 * and month changes through CallBack. onMeasure sizes the cells from the width and passes the cell
 * height to the callback. Drawing and touch handling both turn a cell index into a date through
 * dateAt, so what is drawn and what is hit always match. showMonth switches the displayed month
 * and calls changeDate.
 */
package com.pridavan.android_verify_app.calendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pridavan.android_verify_app.calendar.doim.CustomDate;

import java.util.Calendar;

/**
 * 一个月的日历:6 行 7 列(周日起),点本月的一天回调 clickDate
 */
public class CalendarView extends View {

	public interface CallBack {
		void clickDate(CustomDate date);

		void onMesureCellHeight(int cellSpace);

		void changeDate(CustomDate date);
	}

	private static final int ROWS = 6;
	private static final int COLS = 7;

	private CallBack callBack;
	private CustomDate showMonth;
	/**
	 * Fixed when the view is created, so a view kept past midnight still highlights the earlier
	 * day.
	 */
	private CustomDate today = CustomDate.today();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int cellWidth;
	private int cellHeight;
	private float downX, downY;

	public CalendarView(Context context, CallBack callBack) {
		super(context);
		this.callBack = callBack;
		// addMonths(0) yields day 1 of the current month, so the initial showMonth always has day
		// 1.
		this.showMonth = today.addMonths(0);
	}

	public CustomDate getShowMonth() {
		return showMonth;
	}

	public void showMonth(CustomDate month) {
		// Stores the given object without copying it, so later changes to its fields show on the
		// next draw.
		showMonth = month;
		invalidate();
		callBack.changeDate(month);
	}

	/** 本月第 index 格(0 起)的日期;不是本月的格为 null */
	private CustomDate dateAt(int index) {
		Calendar c = Calendar.getInstance();
		// set leaves the time-of-day fields from now. Only the date fields matter for DAY_OF_WEEK
		// and the month length.
		c.set(showMonth.year, showMonth.month - 1, 1);
		// Shifts by the weekday of the 1st, with Sunday as column 0. If the 1st is a Wednesday
		// (DAY_OF_WEEK 4), index 3 gives day 1 and index 0 gives -2, which is rejected below.
		int day = index - (c.get(Calendar.DAY_OF_WEEK) - 1) + 1;
		if (day < 1 || day > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return null;
		}
		return new CustomDate(showMonth.year, showMonth.month, day);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		cellWidth = width / COLS;
		// Cell height is three quarters of the width, e.g. a width of 700 gives cellWidth 100,
		// cellHeight 75 and a total height of 450.
		cellHeight = cellWidth * 3 / 4;
		setMeasuredDimension(width, cellHeight * ROWS);
		// Called on every measure pass, so the callback may receive the same height several times.
		callBack.onMesureCellHeight(cellHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Text size is half the cell height, and the baseline at two thirds of the cell places the
		// digits near the middle.
		paint.setTextSize(cellHeight / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < ROWS * COLS; i++) {
			CustomDate date = dateAt(i);
			if (date == null) {
				continue;
			}
			paint.setColor(date.isSameDay(today) ? Color.RED : Color.DKGRAY);
			canvas.drawText(String.valueOf(date.day), (i % COLS) * cellWidth + cellWidth / 2f,
					(i / COLS) * cellHeight + cellHeight * 2 / 3f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// Returning true for DOWN is needed to receive the matching UP.
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Only a release within the touch slop counts as a click, so drags such as page swipes
			// are ignored. The size check skips taps that arrive before the first measure.
			if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop
					&& cellWidth > 0 && cellHeight > 0) {
				// Uses the DOWN position. min clamps taps on the right or bottom edge, where
				// leftover pixels from integer division would go past the last column or row.
				int col = Math.min((int) (downX / cellWidth), COLS - 1);
				int row = Math.min((int) (downY / cellHeight), ROWS - 1);
				CustomDate date = dateAt(row * COLS + col);
				if (date != null) {
					callBack.clickDate(date);
				}
			}
			return true;
		}
		// Other actions, such as MOVE, get the default handling.
		return super.onTouchEvent(event);
	}
}
