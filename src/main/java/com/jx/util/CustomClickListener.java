/*
 * Passes a click to onSingleClick only when a second has passed since the last passed click.
 * Clicks at 5000 and 5600 ms give one call.
 */
package com.jx.util;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止重复点击：一秒内的再次点击不处理
 */
public abstract class CustomClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starts one interval back, so the first click always passes.
     */
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onSingleClick(v);
        }
    }

    public abstract void onSingleClick(View v);
}
