/*
 * On a finger lift only, onTouchEvent tests whether the touch falls in the strip along the enabled
 * side that holds that side's drawable. If it does and the listener returns true, the event is
 * consumed. In every other case, including all down and move events, it goes to the normal
 * EditText handling.
 */
package sh.lilith.lilithchat.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * An EditText whose compound drawables can be tapped (a search box's clear icon). Directions are
 * 0 left, 1 top, 2 right, 3 bottom; only the enabled one reports to the listener.
 */
public class DrawableEditText extends EditText {
    public interface DrawableClickListener {
        /** Returns true when the tap is handled. */
        boolean onDrawableClick(View view, int direction, Drawable drawable);
    }

    /**
     * -1 means no side is enabled, so touches are never tested.
     */
    private int enabledDirection = -1;
    private DrawableClickListener listener;

    public DrawableEditText(Context context) {
        super(context);
    }

    public DrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirectionEnable(int direction) {
        this.enabledDirection = direction;
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null && enabledDirection >= 0 && event.getAction() == MotionEvent.ACTION_UP) {
            // getCompoundDrawables returns left, top, right, bottom, which matches the direction
            // numbering, so the direction must be in 0 to 3.
            Drawable d = getCompoundDrawables()[enabledDirection];
            if (d != null && hits(d, (int) event.getX(), (int) event.getY())
                    && listener.onDrawableClick(this, enabledDirection, d)) {
                // Returning true skips super, so this lift does not also move the cursor or start
                // the view's own click.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private boolean hits(Drawable d, int x, int y) {
        // The strip's depth is the drawable's size plus the drawable padding plus the view's
        // padding on that side, and only one axis is tested. Example: a right icon 48 wide,
        // padding 8, paddingRight 16 and width 600 hit for x >= 528.
        int w = d.getBounds().width() + getCompoundDrawablePadding();
        int h = d.getBounds().height() + getCompoundDrawablePadding();
        switch (enabledDirection) {
            case 0:
                return x <= getPaddingLeft() + w;
            case 1:
                return y <= getPaddingTop() + h;
            case 2:
                return x >= getWidth() - getPaddingRight() - w;
            default:
                // Direction 3, bottom, falls to the default branch.
                return y >= getHeight() - getPaddingBottom() - h;
        }
    }
}
