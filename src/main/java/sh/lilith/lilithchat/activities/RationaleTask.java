/*
 * Runs on the main thread and chooses between a custom explanation dialog and an immediate system
 * permission request. The dialog appears only when rationale is enabled and at least one
 * no-rationale permission is not yet recorded in AppCacheStore. Confirming it hands control to
 * GrantClickListener, while cancelling just closes it and no request is made.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.Set;

import sh.lilith.lilithchat.activities.PermissionHost.PermissionRequester;
import sh.lilith.lilithchat.diagnose.AppCacheStore;
import sh.lilith.lilithchat.sdk.StringResources;

class RationaleTask implements Runnable {
    final PermissionRequester requester;
    /**
     * The no-rationale permissions, checked against AppCacheStore to decide whether the dialog is
     * needed.
     */
    final String[] permissions;
    final Activity activity;
    final boolean rationaleEnabled;
    final String message;
    /**
     * Every permission that is still denied; this is the set actually requested.
     */
    final Set<String> pendingPermissions;
    final int requestCode;
    /**
     * The same names as permissions at PermissionRequester's call site; they are recorded as
     * requested once the request is made.
     */
    final Set<String> deniedPermissions;
    RationaleTask(PermissionRequester requester, String[] permissions, Activity activity, boolean rationaleEnabled, String message, Set<String> pendingPermissions, int requestCode, Set<String> deniedPermissions) {
        this.requester = requester;
        this.permissions = permissions;
        this.activity = activity;
        this.rationaleEnabled = rationaleEnabled;
        this.message = message;
        this.pendingPermissions = pendingPermissions;
        this.requestCode = requestCode;
        this.deniedPermissions = deniedPermissions;
    }
    @Override
    public void run() {
        // Starts as true, so an empty permissions array skips the dialog.
        boolean requested = true;
        for (String p : permissions) {
            if (!AppCacheStore.isPermissionRequested(activity, p)) {
                requested = false;
                break;
            }
        }
        if (rationaleEnabled && !requested) {
            // Neither the back key nor a touch outside closes it, so the user has to pick one of
            // the two buttons.
            AlertDialog dlg = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(StringResources.getString("ok"), new GrantClickListener(this))
                    .setNegativeButton(StringResources.getString("cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        } else {
            // The same request as the dialog's OK path, made without asking first.
            activity.requestPermissions(pendingPermissions.toArray(new String[0]), requestCode);
            for (String p : deniedPermissions) {
                AppCacheStore.setPermissionRequested(requester.host.getOwnerActivity(), p);
            }
        }
    }
}
