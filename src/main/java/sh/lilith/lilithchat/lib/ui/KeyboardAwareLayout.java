package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import sh.lilith.lilithchat.lib.util.KeyboardUtil;

/**
 * A layout that tells its listener when the soft keyboard shows or hides, judged by its own
 * height shrinking or growing back (the window resizes for the keyboard).
 */
public class KeyboardAwareLayout extends LinearLayout {
    public interface OnKeyboardStateChangeListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }

    private OnKeyboardStateChangeListener listener;
    private int fullHeight;
    private boolean keyboardShown;

    public KeyboardAwareLayout(Context context) {
        super(context);
    }

    public KeyboardAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardStateChangeListener(OnKeyboardStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > fullHeight) fullHeight = h;
        int diff = fullHeight - h;
        // Less than 100dp is a bar appearing, not a keyboard.
        boolean shown = diff > 100 * getResources().getDisplayMetrics().density;
        if (shown) {
            KeyboardUtil.saveKeyboardHeight(getContext(), diff);
        }
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (listener != null) {
                if (shown) listener.onKeyboardShown(diff);
                else listener.onKeyboardHidden();
            }
        }
    }
}
