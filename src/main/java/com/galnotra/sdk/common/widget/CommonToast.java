/*
 * Wraps one Android Toast, built from text or a string resource, and shows it at the platform's
 * default position or centred.
 */
package com.galnotra.sdk.common.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The SDK's toast: shown where Android puts it, or in the middle of the screen.
 */
public class CommonToast {
    private final Toast toast;

    private CommonToast(Toast toast) {
        this.toast = toast;
    }

    public static CommonToast makeCommonText(Context context, CharSequence text, int duration) {
        return new CommonToast(Toast.makeText(context, text, duration));
    }

    public static CommonToast makeCommonText(Context context, int resId, int duration) {
        return makeCommonText(context, context.getText(resId), duration);
    }

    public void show() {
        toast.show();
    }

    public void showAtCenter() {
        // Gravity is set on the wrapped toast, so a later show() keeps the centred position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
