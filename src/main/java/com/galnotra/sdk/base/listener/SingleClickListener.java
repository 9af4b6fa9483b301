package com.galnotra.sdk.base.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Hands a click on to the screen's listener, but not a second one within CLICK_INTERVAL ms (a
 * double tap would send a request twice).
 */
public class SingleClickListener implements View.OnClickListener {
    public static final long CLICK_INTERVAL = 600;

    private final View.OnClickListener target;
    private long lastClickTime;

    public SingleClickListener(View.OnClickListener target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (lastClickTime != 0 && now - lastClickTime < CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        target.onClick(v);
    }
}
