/*
 * Turns raw touch events into press start, move and end callbacks for a listener, tracking whether
 * a press is under way so that moves and ends only follow a down. Each event is tested against the
 * view's own bounds to see whether the finger is outside. An end is reported as cancelled when it
 * happens outside or when the system cancels the gesture.
 */
package sh.lilith.lilithchat.pages.chat.voice.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * The press-to-speak button: tells its listener when a press starts, whether the finger is
 * still on the button as it moves, and how the press ends (released on it, or away from it).
 */
public class ContinuousButton extends Button {

    public interface TouchListener {
        void onPressStart();

        void onPressMove(boolean outside);

        void onPressEnd(boolean cancelled);
    }

    private TouchListener touchListener;
    private boolean pressing;

    public ContinuousButton(Context context) {
        super(context);
    }

    public ContinuousButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null makes the button ignore presses. */
    public void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouchListener listener = touchListener;
        // Without a listener, or while disabled, the plain Button handling applies.
        if (listener == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        // Event coordinates are relative to this view, so the rect from 0,0 to width,height is its
        // own area.
        boolean outside = !new Rect(0, 0, getWidth(), getHeight()).contains((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressing = true;
                setPressed(true);
                listener.onPressStart();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressing) {
                    listener.onPressMove(outside);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressing) {
                    pressing = false;
                    setPressed(false);
                    listener.onPressEnd(outside || event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }
}
