/*
 * Describes what a screen must supply to request runtime permissions, along with a helper that
 * runs the request and reports the outcome. requestPermissionsWithRationale sorts the permissions
 * that are still denied and then does one of three things: it posts a RationaleTask, calls the
 * system request directly, or reports everything as granted. The system's answer, and the result
 * of returning from openSettings, arrive as MessageDispatcher messages, which reach the helper
 * only while it is registered. Every result reaches the host through onRequestPermissionsResult on
 * the main thread, and each call in this file passes false for callerCheck.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import sh.lilith.lilithchat.config.AppConfig;
import sh.lilith.lilithchat.diagnose.AppCacheStore;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.Message2.MessageType;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;

public interface PermissionHost {
    Activity getOwnerActivity();

    /**
     * 权限请求结果回调
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults, boolean userInAction, boolean callerCheck);

    /**
     * Called on the requesting thread with the denied permissions that need no system rationale;
     * the text it returns becomes the message in RationaleTask's dialog.
     */
    String onShowRationalDialog(int requestCode, String[] permissions);

    class PermissionRequester implements MessageListener {

        PermissionHost host;
        /**
         * Request code of the last openSettings call; it starts at -1, and only an activity result
         * with this code triggers a re-check.
         */
        private int pendingResultCode;
        /**
         * The last list given to requestPermissionsWithRationale, kept so a return from settings
         * can check it again.
         */
        private String[] pendingPermissions;
        private int requestCode;

        /**
         * Read once at class load; it becomes the default for rationaleEnabled, so
         * requestPermissions shows the dialog only when the debug setting is on.
         */
        private static final boolean debugMode = AppConfig.getInstance().getSettings().isDebug();

        private boolean rationaleEnabled = debugMode;

        public PermissionRequester(PermissionHost host) {
            this.host = host;
            this.pendingResultCode = -1;
            this.pendingPermissions = null;
        }

        public void register() {
            MessageDispatcher.getInstance().registerListener(MessageType.REQUEST_PERMISSION_CALLBACK, this);
            MessageDispatcher.getInstance().registerListener(MessageType.ACTIVITY_RESULT_CALLBACK, this);
        }

        @Override
        public void onReceiveMessage(final Message2 m) {
            // Messages arrive for every activity, so an identity check on m.extra keeps only those
            // for this host's activity.
            if (m.extra != host.getOwnerActivity()) {
                return;
            }

            if (m.type == MessageType.REQUEST_PERMISSION_CALLBACK) {
                // data must be an Object[] of {Integer requestCode, String[] permissions, int[]
                // grantResults}; any other shape throws ClassCastException.
                final Object[] infos = (Object[]) m.data;
                final int requestCode = (int) infos[0];
                final String[] permissions = (String[]) infos[1];
                final int[] grantResults = (int[]) infos[2];
                // Stays true below M and for an empty permissions array, because the loop is then
                // skipped.
                boolean grant = true;

                // 遇到无需说明的权限时结果为 true；全部需要说明时结果为 false，并记录这些权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Activity activity = host.getOwnerActivity();
                    // Marking stops at the first permission with no rationale: for [A, B, C] where
                    // only B has none, A is recorded, the loop breaks at B, C is left unrecorded,
                    // and the result is true.
                    for (String permission : permissions) {
                        if (!activity.shouldShowRequestPermissionRationale(permission)) {
                            grant = true;
                            break;
                        } else {
                            if (AppCacheStore.isPermissionRequested(activity, permission)) {
                                grant = false;
                            } else {
                                AppCacheStore.setPermissionRequested(activity, permission);
                                grant = false;
                            }
                        }
                    }
                }

                final boolean finalGrant = grant;
                // Posted to the main looper, so the host runs after this method returns; grant is
                // passed as userInAction.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        host.onRequestPermissionsResult(requestCode, permissions, grantResults,
                                finalGrant, false);
                    }
                });
            } else if (m.type == MessageType.ACTIVITY_RESULT_CALLBACK) {
                final Object[] infos = (Object[]) m.data;
                final int requestCode = (int) infos[0];
                final int resultCode = (int) infos[1];
                final Intent data = (Intent) infos[2];

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onActivityResult(requestCode, resultCode, data);
                    }
                });
            }
        }

        public void unregister() {
            MessageDispatcher.getInstance().unregisterAllListeners(this);
        }

        /**
         * 请求对应权限，将会触发请求对话框，请求结果在 onRequestPermissionsResult 回调接口中获取
         */
        public boolean requestPermissions(final int requestCode, final String[] permissions) {
            return requestPermissionsWithRationale(requestCode, permissions, rationaleEnabled);
        }

        /**
         * 请求对应权限，将会触发请求对话框，请求结果在 onRequestPermissionsResult 回调接口中获取
         */
        public boolean requestPermissionsWithRationale(final int requestCode, final String[] permissions, boolean rationaleEnabled) {
            // Both fields are set before the input check, so after a null or empty request, a
            // later return from settings reports nothing.
            this.requestCode = requestCode;
            this.pendingPermissions = permissions;
            if (permissions == null || permissions.length == 0) {
                return false;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final int[] results = new int[permissions.length];
                int i = 0; // 低于 sdk 23 的平台都认为权限均已授予
                while (i < permissions.length) {
                    results[i] = PackageManager.PERMISSION_GRANTED;
                    ++i;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        host.onRequestPermissionsResult(requestCode, permissions, results, true, false);
                    }
                });
            } else {
                final Activity activity = host.getOwnerActivity();
                // With no owner activity nothing can be checked or requested, so the call returns
                // false and no callback follows.
                if (activity == null) {
                    return false;
                }

                // 申请对应权限，需要对 shouldShowRequestPermissionRatioanle 为 true 和 false 的权限均进行申请
                final Set<String> rationalePermission = new HashSet<String>();
                final Set<String> noRationalePermission = new HashSet<String>();
                for (String p : permissions) {
                    // Empty names and permissions that are already granted are skipped; the sets
                    // also merge duplicates and lose the input order.
                    if (!TextUtils.isEmpty(p)
                            && activity.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
                        // The platform returns true when the user has denied the permission
                        // before, and false both on a first request and after the user has chosen
                        // not to be asked again.
                        if (activity.shouldShowRequestPermissionRationale(p)) {
                            rationalePermission.add(p);
                        } else {
                            noRationalePermission.add(p);
                        }
                    }
                }

                if (!noRationalePermission.isEmpty()) {
                    // 存在无需说明的未授权权限时，先由宿主给出说明文案，再在主线程中决定是否弹窗后申请
                    final String[] permission = noRationalePermission.toArray(new String[0]);
                    // The host is asked for the message on the calling thread, before anything is
                    // posted.
                    final String message = host.onShowRationalDialog(requestCode, permission);
                    // RationaleTask requests pendingPermissions, which holds every missing
                    // permission of both kinds, and marks noRationalePermission as requested.
                    final Set<String> pendingPermissions = new HashSet<String>(noRationalePermission);
                    pendingPermissions.addAll(rationalePermission);
                    // The permission array decides only whether the dialog is still needed;
                    // RationaleTask skips the dialog once every name in it has been recorded.
                    new Handler(Looper.getMainLooper()).post(new RationaleTask(
                        this, permission, activity, rationaleEnabled, message,
                        pendingPermissions, requestCode, noRationalePermission
                    ));
                } else if (!rationalePermission.isEmpty()) {
                    // Every denied permission here has a system rationale, so they go straight to
                    // the system dialog, and the answer comes back later as a
                    // REQUEST_PERMISSION_CALLBACK message.
                    activity.requestPermissions(
                        rationalePermission.toArray(new String[0]), requestCode
                    );
                } else {
                    // 已全部赋予，直接返回
                    final int[] results = new int[permissions.length];
                    int i = 0;
                    while (i < permissions.length) {
                        results[i] = PackageManager.PERMISSION_GRANTED;
                        ++i;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            host.onRequestPermissionsResult(requestCode, permissions, results, true, false);
                        }
                    });
                }
            }

            return true;
        }



        /**
         * Opens this app's page in system settings; the re-check happens when an activity result
         * with this requestCode comes back.
         */
        public void openSettings(int requestCode) {
            this.pendingResultCode = requestCode;
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", host.getOwnerActivity().getPackageName(), null));
            host.getOwnerActivity().startActivityForResult(i, requestCode);
        }

        private void onActivityResult(final int requestCode, int resultCode, Intent data) {
            if (requestCode != pendingResultCode) {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }

            Activity owner = host.getOwnerActivity();

            if (pendingPermissions != null && pendingPermissions.length > 0) {
                int[] results = new int[pendingPermissions.length];

                for (int i = 0; i < pendingPermissions.length; i++) {
                    // Each entry holds the permission's state after returning from settings; the
                    // original request code is reported rather than the settings one, and
                    // userInAction is false.
                    results[i] = owner.checkSelfPermission(pendingPermissions[i]);
                }

                host.onRequestPermissionsResult(this.requestCode, pendingPermissions, results, false, false);
            }
        }
    }
}
