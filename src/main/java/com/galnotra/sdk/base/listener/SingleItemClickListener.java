package com.galnotra.sdk.base.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Hands a row click on to the screen's listener, but not a second one within
 * SingleClickListener.CLICK_INTERVAL ms.
 */
public class SingleItemClickListener implements AdapterView.OnItemClickListener {
    private final AdapterView.OnItemClickListener target;
    private long lastClickTime;

    public SingleItemClickListener(AdapterView.OnItemClickListener target) {
        this.target = target;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.uptimeMillis();
        if (lastClickTime != 0 && now - lastClickTime < SingleClickListener.CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        target.onItemClick(parent, view, position, id);
    }
}
