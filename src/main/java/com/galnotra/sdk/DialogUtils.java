package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * The SDK's alert dialogs: a builder on the game's Activity and the error dialog that shows an
 * error's message with its code.
 */
public class DialogUtils {

    public static AlertDialog.Builder createDialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    /**
     * Lets the dialog be closed only through its buttons or back; the listener hears it shown.
     */
    public static void setupDialog(AlertDialog dialog, DialogInterface.OnShowListener onShowListener) {
        if (dialog == null) {
            return;
        }
        dialog.setCanceledOnTouchOutside(false);
        if (onShowListener != null) {
            dialog.setOnShowListener(onShowListener);
        }
    }

    /**
     * The message the server last gave for the code, else the code alone.
     */
    public static void showErrorDialog(Activity activity, int errCode) {
        showErrorDialog(activity, errCode, ErrorCodeMaps.messagesByCode.get(errCode));
    }

    public static void showErrorDialog(Activity activity, int errCode, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String text = TextUtils.isEmpty(message) ? "(" + errCode + ")" : message + " (" + errCode + ")";
        AlertDialog dialog = createDialogBuilder(activity)
                .setCancelable(true)
                .setMessage(text)
                .setNegativeButton(R.string.lilith_sdk_abroad_common_confirm, (d, which) -> d.dismiss())
                .create();
        setupDialog(dialog, null);
        dialog.show();
    }

    /**
     * The provider's text for the code (the given message when it has none).
     */
    public static void showErrorDialog(Activity activity, int errCode, ErrorMessageProvider provider) {
        showErrorDialog(activity, errCode, null, provider);
    }

    public static void showErrorDialog(Activity activity, int errCode, String message, ErrorMessageProvider provider) {
        if (activity == null) {
            return;
        }
        String known = provider == null ? null : provider.getErrorMessage(activity, errCode);
        showErrorDialog(activity, errCode, TextUtils.isEmpty(known) ? message : known);
    }

    /**
     * The string resource of the region's name: abroadName in a foreign build, else domesticName
     * ("" when there is no such string).
     */
    public static String getRegionalString(Context context, boolean foreign, String abroadName, String domesticName) {
        int id = context.getResources().getIdentifier(foreign ? abroadName : domesticName, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
