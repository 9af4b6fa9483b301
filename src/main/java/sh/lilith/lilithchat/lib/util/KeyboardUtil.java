/*
 * Shows and hides the soft keyboard through the view's InputMethodManager, and keeps one keyboard
 * height in private shared preferences so that a panel can be sized before the keyboard appears.
 * hideKeyboard and hide forward to hideSoftInput, and toggleKeyboard forwards to showKeyboard.
 * getKeyboardHeight falls back to 250dp in pixels until saveKeyboardHeight has stored a value.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard: show and hide for a view, and the last keyboard height KeyboardAwareLayout saw.
 */
public class KeyboardUtil {
    private static final String PREFS = "lilithchat_keyboard";
    private static final String KEY_HEIGHT = "keyboard_height";
    /** Used until the keyboard has been seen once. */
    private static final int DEFAULT_HEIGHT_DP = 250;

    public static void hideSoftInput(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(View view) {
        hideSoftInput(view);
    }

    public static void hide(View view) {
        hideSoftInput(view);
    }

    public static void showKeyboard(View view) {
        if (view == null) return;
        // Focus comes first because showSoftInput acts on the view that currently takes input.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only shows the keyboard; it does not check whether one is already open.
     */
    public static void toggleKeyboard(View view) {
        showKeyboard(view);
    }

    public static int getKeyboardHeight(Context context) {
        // On a display density of 2.0 the default is 500 px; a stored height is returned as saved,
        // in the units the caller gave.
        int def = (int) (DEFAULT_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_HEIGHT, def);
    }

    public static void saveKeyboardHeight(Context context, int height) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_HEIGHT, height).apply();
    }
}
