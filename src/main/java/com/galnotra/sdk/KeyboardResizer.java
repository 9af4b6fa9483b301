/*
 * Resizes an activity's first content child to the visible window height, so the layout shrinks
 * when a soft keyboard covers part of the screen. A global layout listener reruns the check after
 * each layout pass. Only a change in visible height sets a new height and requests a relayout.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizer {

    public View contentView;
    public int visibleHeight;
    public FrameLayout.LayoutParams contentParams;

    public KeyboardResizer(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        resizeContent();
                    }
                });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * No reference needs to be held, because the registered listener keeps the instance reachable
     * for as long as the view tree holds the listener.
     */
    public static void attach(Activity activity) {
        new KeyboardResizer(activity);
    }

    private int getVisibleFrameHeight() {
        Rect frame = new Rect();
        contentView.getWindowVisibleDisplayFrame(frame);
        return frame.bottom - frame.top;
    }

    private void resizeContent() {
        int visibleFrameHeight = getVisibleFrameHeight();
        if (visibleFrameHeight != visibleHeight) {
            int viewHeight = contentView.getRootView().getHeight();
            // Example: a root height of 1920 and a visible frame of 1200 give 1920 - 720 = 1200,
            // so the result is just the visible frame height.
            contentParams.height = viewHeight - (viewHeight - visibleFrameHeight);
            contentView.requestLayout();
            visibleHeight = visibleFrameHeight;
        }
    }
}
