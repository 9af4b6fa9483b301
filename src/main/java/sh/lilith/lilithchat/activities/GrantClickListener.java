/*
 * Handles the OK button of RationaleTask's dialog by closing it and asking the system for every
 * pending permission.
 */
package sh.lilith.lilithchat.activities;

import android.content.DialogInterface;

import sh.lilith.lilithchat.diagnose.AppCacheStore;

class GrantClickListener implements DialogInterface.OnClickListener {
    final RationaleTask task;

    GrantClickListener(RationaleTask task) {
        this.task = task;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        task.activity.requestPermissions(
                task.pendingPermissions.toArray(new String[0]), task.requestCode
        );
        // Records the no-rationale permissions as requested, so a later RationaleTask for the same
        // set requests them without the dialog.
        for (String p : task.deniedPermissions) {
            AppCacheStore.setPermissionRequested(task.requester.host.getOwnerActivity(), p);
        }
    }
}
