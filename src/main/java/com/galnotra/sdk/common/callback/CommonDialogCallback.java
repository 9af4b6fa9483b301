package com.galnotra.sdk.common.callback;

import android.app.AlertDialog;

/**
 * A CommonDialog button was pressed; the dialog is closed already.
 */
public interface CommonDialogCallback {
    void onResult(AlertDialog dialog);
}
