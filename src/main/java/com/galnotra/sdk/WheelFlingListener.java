/*
 * Gesture listener that turns a fling into a scroll of a WheelView by the fling's vertical
 * velocity.
 */
package com.galnotra.sdk;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galnotra.sdk.base.pickerview.lib.WheelView;

public final class WheelFlingListener
extends GestureDetector.SimpleOnGestureListener {

    public final WheelView wheelView;

    public WheelFlingListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    /**
     * 按竖直方向的速度滚动
     */
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2,
                                 float velocityX, float velocityY) {
        // Horizontal velocity is ignored, and returning true marks the fling as consumed.
        wheelView.scrollBy(velocityY);
        return true;
    }
}
