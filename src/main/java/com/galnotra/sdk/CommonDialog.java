package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;

import com.galnotra.sdk.common.callback.CommonDialogCallback;

/**
 * The SDK's message dialog: a text and one or two buttons, each closing the dialog and then
 * calling its callback.
 */
public class CommonDialog {
    private final Activity activity;
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;

    public CommonDialog(Activity activity) {
        this.activity = activity;
        this.builder = DialogUtils.createDialogBuilder(activity);
    }

    public CommonDialog setContent(String content) {
        builder.setMessage(content);
        return this;
    }

    public CommonDialog setContent(int resId) {
        return setContent(activity.getString(resId));
    }

    public CommonDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public CommonDialog setConfirmButton(String text, CommonDialogCallback callback) {
        builder.setPositiveButton(text, (d, which) -> {
            if (callback != null) {
                callback.onResult(dialog);
            }
        });
        return this;
    }

    public CommonDialog setCancelButton(String text, CommonDialogCallback callback) {
        builder.setNegativeButton(text, (d, which) -> {
            if (callback != null) {
                callback.onResult(dialog);
            }
        });
        return this;
    }

    /**
     * Only a confirm button.
     */
    public CommonDialog setSingleButton(String text, CommonDialogCallback callback) {
        return setConfirmButton(text, callback);
    }

    public CommonDialog setSingleButton() {
        return useDefaultButton();
    }

    /**
     * A confirm button with the default text that only closes the dialog.
     */
    public CommonDialog useDefaultButton() {
        return setConfirmButton(activity.getString(R.string.lilith_sdk_confirm), null);
    }

    /**
     * The dialog stays until its confirm button is pressed: back and outside touches don't close it.
     */
    public CommonDialog setPersistentConfirm() {
        setCancelable(false);
        return useDefaultButton();
    }

    public AlertDialog build() {
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public AlertDialog show() {
        if (dialog == null) {
            build();
        }
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }
}
