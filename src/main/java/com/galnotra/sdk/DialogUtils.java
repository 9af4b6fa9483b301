package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

/**
 * Error dialogs of the account screens: the text a provider gives for the server's code, else the
 * given text, with the code after it.
 */
public class DialogUtils {

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    public static void showErrorDialog(Activity activity, int errCode) {
        showErrorDialog(activity, errCode, null, AccountErrorMessages.INSTANCE);
    }

    public static void showErrorDialog(Activity activity, int errCode, String message) {
        showErrorDialog(activity, errCode, message, null);
    }

    public static void showErrorDialog(Activity activity, int errCode, ErrorMessageProvider provider) {
        showErrorDialog(activity, errCode, null, provider);
    }

    public static void showErrorDialog(Activity activity, int errCode, String message, ErrorMessageProvider provider) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String text = message;
        if (provider != null && (TextUtils.isEmpty(text) || errCode != 0)) {
            String known = provider.getErrorMessage(activity, errCode);
            if (!TextUtils.isEmpty(known)) {
                text = known;
            }
        }
        if (errCode != 0 && text != null && !text.contains(String.valueOf(errCode))) {
            text = text + " (" + errCode + ")";
        }
        createBuilder(activity).setMessage(text).setCancelable(false)
                .setPositiveButton(R.string.lilith_sdk_confirm, null).show();
    }
}
