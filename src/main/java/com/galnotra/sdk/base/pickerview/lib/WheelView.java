/*
 * Touch input arrives in onTouchEvent, where the GestureDetector with WheelFlingListener gets
 * first pick. Otherwise a drag moves totalScrollY directly and releasing the finger starts
 * smoothScroll. scrollBy and smoothScroll run their steps on a shared scheduler thread: they
 * change totalScrollY under the view's lock and ask WheelHandler to redraw. Each wheel keeps one
 * future, and starting a new scroll cancels the last one. getCurrentItem and onDraw find the
 * centre item with the same rounding, so the item drawn in the middle matches the one reported.
 */
package com.galnotra.sdk.base.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galnotra.sdk.WheelFlingListener;
import com.galnotra.sdk.WheelHandler;
import com.galnotra.sdk.WheelScrollTask;
import com.galnotra.sdk.WheelSelectTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A vertical wheel of text items. totalScrollY is the scroll from initPosition in pixels; the item
 * at the centre line is the current one. Flings run WheelScrollTask, and every scroll ends with a
 * smooth scroll that aligns an item to the centre and then reports it to onItemSelectedListener.
 */
public class WheelView extends View {

    public enum Action {
        FLING, DAGGLE
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private static final int VISIBLE_ITEMS = 7;

    /**
     * Built with this view. The scheduler steps send it MSG_INVALIDATE and MSG_SCROLL rather than
     * calling invalidate themselves.
     */
    public final WheelHandler handler = new WheelHandler(this);
    public OnItemSelectedListener onItemSelectedListener;
    public boolean isLoop;
    /**
     * The index shown when totalScrollY is 0. setItems resets the scroll but keeps this index.
     */
    public int initPosition;
    public float totalScrollY;
    public float itemHeight;

    private final List<String> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    /** One daemon thread runs the scroll steps of every wheel. */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "WheelView");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> future;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
        // A row is twice the text size: at 16sp with scaledDensity 2 the text is 32 px and a row
        // is 64 px.
        itemHeight = paint.getTextSize() * 2;
        gestureDetector = new GestureDetector(context, new WheelFlingListener(this));
    }

    public void setItems(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        totalScrollY = 0;
        invalidate();
    }

    public int getItemsCount() {
        return items.size();
    }

    public int getCurrentItem() {
        int count = getItemsCount();
        if (count == 0) {
            return -1;
        }
        // Example: initPosition 2, itemHeight 64, totalScrollY 150. 150/64 is about 2.34, which
        // rounds to 2, giving index 4. When looping with 3 items, 4 maps to 1 and -1 maps to 2;
        // otherwise the index is clamped to 0..count-1.
        int index = initPosition + Math.round(totalScrollY / itemHeight);
        if (isLoop) {
            return ((index % count) + count) % count;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    /** Starts a fling at the given vertical velocity (pixels per second). */
    public void scrollBy(float velocity) {
        stopScroll();
        final WheelScrollTask task = new WheelScrollTask(this, velocity);
        // Runs every 5 ms with a fixed delay until the future is cancelled. The interrupt check
        // skips a step once cancel(true) has interrupted the thread.
        future = executor.scheduleWithFixedDelay(() -> {
            synchronized (WheelView.this) {
                if (!Thread.currentThread().isInterrupted()) {
                    task.run();
                }
            }
        }, 0, 5, TimeUnit.MILLISECONDS);
    }

    /** Scrolls by the remainder that puts the nearest item on the centre line, then reports it. */
    public void smoothScroll(Action action) {
        stopScroll();
        // The target offset is computed once, at the start. Later changes to totalScrollY do not
        // move it.
        final float offset = nearestOffset();
        future = executor.scheduleWithFixedDelay(new Runnable() {
            float remaining = offset;

            @Override
            public void run() {
                synchronized (WheelView.this) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // Each step covers a fifth of what remains until 1 px or less is left, then
                    // takes the rest exactly, so remaining reaches 0 and the loop ends. Example:
                    // 20 px goes 4, 3.2, 2.56 and so on, until the last step.
                    float step = Math.abs(remaining) <= 1f ? remaining : remaining * 0.2f;
                    totalScrollY += step;
                    remaining -= step;
                    if (remaining == 0f) {
                        // stopScroll here cancels this task's own future with an interrupt. The
                        // current step still finishes, posting the scroll-end message and a
                        // redraw.
                        stopScroll();
                        handler.sendEmptyMessage(WheelHandler.MSG_SCROLL);
                    }
                    handler.sendEmptyMessage(WheelHandler.MSG_INVALIDATE);
                }
            }
        }, 0, 10, TimeUnit.MILLISECONDS);
    }

    public void stopScroll() {
        // cancel(true) interrupts the shared scheduler thread if a step is running, which is why
        // the steps check isInterrupted.
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
            future = null;
        }
    }

    /** Reports the current item a moment later, once the wheel has settled. */
    public void onItemSelected() {
        if (onItemSelectedListener != null) {
            // The delay is 200 ms. Each call posts a new WheelSelectTask, and earlier ones are not
            // removed.
            handler.postDelayed(new WheelSelectTask(this), 200L);
        }
    }

    private float nearestOffset() {
        // rest is the scroll past the last row boundary, kept within 0..itemHeight even when
        // totalScrollY is negative. Example with itemHeight 64: at totalScrollY -10, rest is 54,
        // which is above 32, so the offset +10 snaps to 0. At totalScrollY 20, rest is 20 and the
        // offset is -20.
        float rest = ((totalScrollY % itemHeight) + itemHeight) % itemHeight;
        float offset = rest > itemHeight / 2 ? itemHeight - rest : -rest;
        // Without looping, the snap target is clamped between the first row (-initPosition rows)
        // and the last, so a drag past either end springs back. Example: 5 items, initPosition 1
        // and itemHeight 64 keep the target within -64..192.
        if (!isLoop && getItemsCount() > 0) {
            float target = totalScrollY + offset;
            float top = -initPosition * itemHeight;
            float bottom = (getItemsCount() - 1 - initPosition) * itemHeight;
            offset = Math.max(top, Math.min(bottom, target)) - totalScrollY;
        }
        return offset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits seven rows, so 64 px rows ask for 448 px. resolveSize lets the parent's
        // spec override that.
        int height = (int) (itemHeight * VISIBLE_ITEMS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        // shift is how far the wheel sits from the nearest row, within
        // -itemHeight/2..itemHeight/2, and it moves all rows together. current uses the same
        // rounding as getCurrentItem, but without its wrap or clamp.
        float shift = totalScrollY - Math.round(totalScrollY / itemHeight) * itemHeight;
        int current = initPosition + Math.round(totalScrollY / itemHeight);
        // Draws three rows on each side of the centre (i from -3 to 3). Outside a loop, indices
        // past either end leave blank rows. The centre row is drawn fully opaque and the others at
        // half opacity.
        for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
            int index = current + i;
            if (isLoop) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * itemHeight - shift;
            paint.setAlpha(i == 0 ? 255 : 128);
            // Subtracting half of descent plus ascent centres the text's glyph box on y rather
            // than its baseline.
            canvas.drawText(items.get(index), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // When the detector reports the event as handled, the manual drag handling below is
        // skipped for that event, including the smoothScroll on release.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up makes totalScrollY grow, which brings later items to the
                // centre.
                totalScrollY += lastY - event.getRawY();
                lastY = event.getRawY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                smoothScroll(Action.DAGGLE);
                break;
        }
        return true;
    }
}
