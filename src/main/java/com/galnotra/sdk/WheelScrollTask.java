/*
 * Animates a fling on a WheelView, one step per timer tick. Each run moves the view's totalScrollY
 * by a pixel step taken from the current velocity, then moves velocity 20 closer to zero and sends
 * message 1000 to the view's handler. When the absolute velocity reaches 20 or less, it stops the
 * scroll and sends message 2000 instead. The view's fields are changed directly from the timer
 * thread, and the handler carries the change to its own thread.
 */
package com.galnotra.sdk;

import android.os.Handler;

import com.galnotra.sdk.base.pickerview.lib.WheelView;

import java.util.TimerTask;

/**
 * 滚轮滑动的 task
 */
public final class WheelScrollTask extends TimerTask {
    public final WheelView wheelView;
    public final float initialVelocity;
    /**
     * Set to Integer.MAX_VALUE until the first run replaces it.
     */
    public float velocity;

    public WheelScrollTask(WheelView view, float velocity) {
        this.wheelView = view;
        this.initialVelocity = velocity;

        // 标记速度尚未初始化
        this.velocity = (float) Integer.MAX_VALUE;
    }

    @Override
    public final void run() {
        // 首次运行时由初速度确定速度，绝对值不超过 2000
        if (velocity == (float) Integer.MAX_VALUE) {
            // Clamps the start speed, so 3500 becomes 2000 and -3500 becomes -2000.
            if (Math.abs(this.initialVelocity) > 2000f) {
                if (this.initialVelocity > 0.0f) {
                    this.velocity = 2000f;
                } else {
                    this.velocity = -2000f;
                }
            } else {
                this.velocity = this.initialVelocity;
            }
        }

        // The >= 0 test always holds, so only |velocity| <= 20 decides when the task stops.
        if (Math.abs(this.velocity) >= 0.0f && Math.abs(this.velocity) <= 20.0f) {
            this.wheelView.stopScroll();
            this.wheelView.handler.sendEmptyMessage(2000);
        } else {
            // 计算出本次需要移动的像素位移数
            int yOffset = (int) ((float) (10 * this.velocity) / 1000.0f);
            // 通过改变 totalScrollY 值来更新 UI 显示
            wheelView.totalScrollY -= (float) yOffset;

            // Without looping, the limits are -initPosition*itemHeight and
            // (count-1-initPosition)*itemHeight. For example, initPosition 2, itemHeight 40 and 10
            // items give -80 and 280.
            if (!this.wheelView.isLoop) {
                float itemHeight = wheelView.itemHeight;
                float top = -(wheelView.initPosition) * itemHeight;
                float bottom = ((float) (this.wheelView.getItemsCount() - 1) - wheelView.initPosition) * itemHeight;
                // Past a limit by more than a quarter item, the limit becomes the position held
                // before this tick's step.
                if (((double) (wheelView.totalScrollY - itemHeight * 0.25D) < (double) top)) {
                    top = wheelView.totalScrollY + (float) yOffset;
                } else if (((double) (wheelView.totalScrollY + itemHeight * 0.25D) > (double) bottom)) {
                    bottom = wheelView.totalScrollY + (float) yOffset;
                }

                // The position snaps to the limit, and velocity becomes ±40. The decay below
                // leaves ±20, so the next run stops.
                if (wheelView.totalScrollY <= top) {
                    this.velocity = 40.0F;
                    wheelView.totalScrollY = (int) top;
                } else if (wheelView.totalScrollY >= bottom) {
                    wheelView.totalScrollY = (int) bottom;
                    this.velocity = -40.0F;
                }
            }

            // Each tick takes 20 off the speed. Starting at 2000, 99 runs move the wheel and the
            // 100th stops it.
            if (this.velocity < 0.0f) {
                this.velocity += 20.0f;
            } else {
                this.velocity -= 20.0f;
            }

            this.wheelView.handler.sendEmptyMessage(1000);
        }

    }
}
