package com.landicorp.android.scanview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 扫描界面上层: shows the caller's own views (ScanDecoder.startScanDecode with a view list) over the
 * camera preview. When it leaves the window with the remove flag set, it gives the views back, so
 * that the next scan screen can show them.
 */
public class ScanLayout extends FrameLayout {
	/**
	 * Static, so every ScanLayout shows the same views.
	 */
	private static ArrayList<View> viewList;
	private static boolean removeViewFlag;

	public ScanLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setViewList(ArrayList<View> views) {
		viewList = views;
	}

	public static void clearViewList() {
		viewList = null;
	}

	public static void setRemoveViewFlag(boolean flag) {
		removeViewFlag = flag;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (viewList != null) {
			for (View view : viewList) {
				// A view can have only one parent, and addView throws IllegalStateException
				// otherwise. Views still held by another layout are skipped.
				if (view.getParent() == null) {
					addView(view);
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (removeViewFlag) {
			// Frees the views from this layout so the next one can add them. Without the flag they
			// stay here and are skipped next time.
			removeAllViews();
		}
		super.onDetachedFromWindow();
	}
}
