/*
 * Builds in code a bottom-anchored dialog with a single-line EditText and a confirm button, used
 * for text input requested from React Native. Each user action is forwarded to the
 * InputDialogManager singleton: text changes from the watcher, selection moves from the overridden
 * onSelectionChanged, the keyboard action as edit end, the button as confirm, and back or outside
 * taps as cancel. The dialog keeps no result of its own; the manager relays what it is told, and
 * clear() resets the text.
 */
package sh.lilith.lilithchat.react.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import sh.lilith.lilithchat.react.common.InputDialogManager;
import sh.lilith.lilithchat.sdk.StringResources;

/**
 * The native input line React Native opens through InputDialogManager: an edit field and a
 * confirm button at the bottom of the screen. Its edits, selection, edit end (the keyboard's
 * action), confirm and cancel go to the manager, which sends them to JS.
 */
public class RNInputDialog extends Dialog {
    private final EditText editText;

    /**
     * style and the three flags are the options InputDialogManager passes (0 and false: a plain
     * single text line); maxLength caps the text.
     */
    public RNInputDialog(Activity activity, String confirmText, int style, boolean flag1, boolean flag2, boolean flag3,
                         String initText, int maxLength, boolean showKeyboard) {
        super(activity);
        // Window features must be requested before setContentView, which comes later in this
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        editText = new EditText(activity) {
            @Override
            protected void onSelectionChanged(int selStart, int selEnd) {
                super.onSelectionChanged(selStart, selEnd);
                // This also fires for moves made in code, so the setSelection on the initial text
                // below already reports a selection to the manager.
                InputDialogManager.getInstance().onSelectionChanged(selStart, selEnd);
            }
        };
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The filter is set before setText, so an initial text longer than maxLength is cut to it
        // as well. A maxLength of 0 accepts no text.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (initText != null) {
            editText.setText(initText);
            editText.setSelection(editText.length());
        }
        // The watcher is attached after the initial setText, so the preset text is not reported as
        // an edit; only later changes reach the manager.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                InputDialogManager.getInstance().beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                InputDialogManager.getInstance().onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                InputDialogManager.getInstance().notifyEditEnd();
                // Returning false lets the EditText's own handling of the Done action run after
                // the manager has been told.
                return false;
            }
        });
        Button confirm = new Button(activity);
        // Falls back to the "ok" string resource when the label is null or empty.
        confirm.setText(TextUtils.isEmpty(confirmText) ? StringResources.getString("ok") : confirmText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialogManager.getInstance().notifyConfirm();
            }
        });
        LinearLayout line = new LinearLayout(activity);
        // A width of 0 with weight 1 lets the edit field take all the width the button leaves.
        line.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        line.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(line);
        // Cancel fires on back press or an outside tap, not on dismiss(), so closing the dialog
        // from code sends no cancel to JS.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                InputDialogManager.getInstance().notifyCancel();
            }
        });
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // The full width makes the input line span the bottom of the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (showKeyboard) {
                // Without showKeyboard, the window keeps its default soft input mode and the
                // keyboard may stay closed.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        editText.requestFocus();
    }

    public void clear() {
        // setText("") passes through the text watcher, so clearing is reported to the manager as a
        // text change.
        editText.setText("");
    }
}
