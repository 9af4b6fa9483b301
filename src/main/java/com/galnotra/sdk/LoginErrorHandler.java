/*
 * Maps a login failure code to a UI response: a toast, a dialog, a jump to another SDK screen, or
 * a restarted quick login. Two entry points handle mostly the same codes but end differently.
 * handleUiLoginFail closes the SDK UI or leaves the activity open, while
 * handleAutoAndQuickLoginFail finishes the calling activity in most branches, including from
 * dialog buttons. Both return whether the code was recognised, and an unrecognised code reaches
 * DialogUtils.showErrorDialog only when showDefault is true. showLoginErrorDialog and
 * launchActionActivity are the shared helpers for the two-button dialog and the jump to an action
 * screen.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.galnotra.sdk.common.callback.CommonDialogCallback;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.special.uiless.UILessBindActivity;
import com.galnotra.sdk.special.uiless.UILessSwitchActivity;
import com.galnotra.sdk.special.uiless.UILessUserDeviceUsedActivity;

public class LoginErrorHandler {

    /**
     * Callback pair used by showLoginErrorDialog: onCancel runs for the cancel button and
     * onSwitchAccount for the confirm button, each after the dialog has been dismissed.
     */
    public interface LoginErrorCallback {
        void onSwitchAccount();
        void onCancel();
    }

    /**
     * Same as the three-argument form with showDefault set to true, so an unrecognised code always
     * gets the generic error dialog and false is returned.
     */
    public static boolean handleUiLoginFail(final Activity activity, final int code) {
        return handleUiLoginFail(activity, code, true);
    }

    /**
     * Handles failures on the SDK's own login UI. Returns true for every code listed in the
     * switch, including the early returns in the custom-dialog branches, and returns false only
     * from default; showDefault decides whether that false case also shows the generic error
     * dialog.
     */
    public static boolean handleUiLoginFail(final Activity activity, final int code, boolean showDefault) {
        LoginErrorCallback callback = null;
        boolean handled = true;
        switch (code) {
            // Hands off to the device-used screen with action type 5 through launchActionActivity,
            // which also finishes this activity.
            case 139:
                LLog.reportTraceLog("login", "user_device_used in handleUILoginFail");
                launchActionActivity(activity, 5);
                break;
            case 11010:
                // Shows a toast only; the activity stays open.
                CommonToast.makeCommonText(activity,
                        R.string.lilith_sdk_verify_code_fail,
                        Toast.LENGTH_SHORT).showAtCenter();
                break;
            // Shows the toast, then restarts quick login with the failing code passed along, and
            // finishes this activity.
            case 11029:
                CommonToast.makeCommonText(activity,
                        activity.getString(R.string.lilith_sdk_server_captcha_limit),
                        Toast.LENGTH_SHORT).showAtCenter();
                UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                activity.finish();
                break;
            case 11001:
            case 11201:
                // When isShowCustomDialog is true, the SDK dialog is skipped: quick login restarts
                // with the code, the SDK UI is closed, and true is returned directly.
                if(LilithSDK.getInstance().isShowCustomDialog()){
                    UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                    LilithSDK.getInstance().closeSDKUI();
                    return true;
                }
                // Otherwise a dialog with only the default button is shown, and this handler does
                // nothing further for these codes.
                new CommonDialog(activity)
                        .setContent(activity.getString(R.string.lilith_sdk_abroad_register_or_login_forbid))
                        .useDefaultButton()
                        .show();
                break;
            case 11006:
            case 11202:
                if(LilithSDK.getInstance().isShowCustomDialog()){
                    // Only 11006 calls onUserForbidden; 11202 goes straight to the restarted quick
                    // login.
                    if (code == 11006) {
                        UILessLoginManager.onUserForbidden(activity);
                    }
                    UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                    LilithSDK.getInstance().closeSDKUI();
                    return true;
                }
                // Only the message depends on the code; both codes share the callback and dialog
                // below.
                String contents = code == 11006 ? activity.getString(R.string.lilith_sdk_abroad_server_user_forbidden) : activity.getString(R.string.lilith_park_sdk_uiless_forbidden_register);
                // In this UI variant, cancel does nothing beyond closing the dialog. Switch
                // account opens the switch screen with ACTION_TYPE 3 and keeps this activity
                // alive.
                callback = new LoginErrorCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSwitchAccount() {
                        Intent intent = new Intent(activity, UILessSwitchActivity.class);
                        intent.putExtra("ACTION_TYPE", 3);
                        activity.startActivity(intent);
                    }
                };
                showLoginErrorDialog(activity,contents,callback);
                break;
            // Same shape as the 11006/11202 branch, but with one message for both codes and no
            // onUserForbidden call.
            case 1:
            case 11203:
                if(LilithSDK.getInstance().isShowCustomDialog()){
                    UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                    LilithSDK.getInstance().closeSDKUI();
                    return true;
                }
                callback = new LoginErrorCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSwitchAccount() {
                        Intent intent = new Intent(activity, UILessSwitchActivity.class);
                        intent.putExtra("ACTION_TYPE", 3);
                        activity.startActivity(intent);
                    }
                };
                showLoginErrorDialog(activity,activity.getString(R.string.lilith_sdk_abroad_register_forbid_for_ip),callback);
                break;
            // Shows a toast only, like 11010.
            case 11401:
                CommonToast.makeCommonText(activity,
                        R.string.lilith_sdk_abroad_server_lilith_login_valid_failed,
                        Toast.LENGTH_SHORT).showAtCenter();
                break;
            // Marks the code as not handled; the check below then decides whether the generic
            // dialog appears.
            default:
                handled = false;
                break;

        }
        if (!handled && showDefault) {
            DialogUtils.showErrorDialog(activity, code);
        }
        return handled;
    }


    /**
     * Handles failures after an automatic or quick login attempt. It has the same return contract
     * as handleUiLoginFail, but branches finish the activity instead of closing the SDK UI. Dialog
     * buttons here restart quick login or open the switch screen with FROM_TYPE 4.
     */
    public static boolean handleAutoAndQuickLoginFail(final Activity activity,
                                               final int code,
                                               boolean showDefault) {
        LoginErrorCallback callback = null;
        boolean handled = true;
        switch (code) {
            // Starts the device-used screen inline with ACTION_TYPE 5 and finishes, which matches
            // what launchActionActivity(activity, 5) does for 139.
            case 10020012:
                Intent deviceUsedIntent = new Intent(activity, UILessUserDeviceUsedActivity.class);
                deviceUsedIntent.putExtra("ACTION_TYPE", 5);
                activity.startActivity(deviceUsedIntent);
                activity.finish();
                break;
            case 11006:
                // On the custom-dialog path this calls onUserForbidden, restarts quick login with
                // the code, finishes, and returns true.
                if(LilithSDK.getInstance().isShowCustomDialog()){
                    UILessLoginManager.onUserForbidden(activity);
                    UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                    activity.finish();
                    return true;
                }
                // Both buttons finish the activity. Cancel first calls onUserForbidden, while
                // switch account opens the switch screen with ACTION_TYPE 3 and FROM_TYPE 4.
                callback = new LoginErrorCallback() {
                    @Override
                    public void onCancel() {
                        UILessLoginManager.onUserForbidden(activity);
                        activity.finish();
                    }

                    @Override
                    public void onSwitchAccount() {
                        Intent intent = new Intent(activity, UILessSwitchActivity.class);
                        intent.putExtra("ACTION_TYPE", 3);
                        intent.putExtra("FROM_TYPE", 4);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                };
                showLoginErrorDialog(activity,activity.getString(R.string.lilith_sdk_abroad_server_user_forbidden),callback);
                break;
            case 11202:
                if(LilithSDK.getInstance().isShowCustomDialog()){
                    UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                    activity.finish();
                    return true;
                }
                // Unlike 11006, cancel here restarts quick login with the failing code instead of
                // calling onUserForbidden.
                callback = new LoginErrorCallback() {
                    @Override
                    public void onCancel() {
                        UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                        activity.finish();
                    }

                    @Override
                    public void onSwitchAccount() {
                        Intent intent = new Intent(activity, UILessSwitchActivity.class);
                        intent.putExtra("ACTION_TYPE", 3);
                        intent.putExtra("FROM_TYPE", 4);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                };
                showLoginErrorDialog(activity,activity.getString(R.string.lilith_park_sdk_uiless_forbidden_register),callback);
                break;
            // Handled the same way as in handleUiLoginFail.
            case 139:
                LLog.reportTraceLog("login", "user_device_used in handleAutoAndQuickLoginFail");
                launchActionActivity(activity, 5);
                break;
            case 11010:
                CommonToast.makeCommonText(activity,
                        R.string.lilith_sdk_verify_code_fail,
                        Toast.LENGTH_SHORT).showAtCenter();
                break;
            // Also the same as in the UI variant: toast, quick login restart, then finish.
            case 11029:
                CommonToast.makeCommonText(activity,
                        activity.getString(R.string.lilith_sdk_server_captcha_limit),
                        Toast.LENGTH_SHORT).showAtCenter();
                UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                activity.finish();
                break;
            // Uses the same callbacks as 11202 and differs only in the message shown.
            case 1:
            case 11203:
                if(LilithSDK.getInstance().isShowCustomDialog()){
                    UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                    activity.finish();
                    return true;
                }
                callback = new LoginErrorCallback() {
                    @Override
                    public void onCancel() {
                        UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                        activity.finish();
                    }

                    @Override
                    public void onSwitchAccount() {
                        Intent intent = new Intent(activity, UILessSwitchActivity.class);
                        intent.putExtra("ACTION_TYPE", 3);
                        intent.putExtra("FROM_TYPE", 4);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                };
                showLoginErrorDialog(activity,activity.getString(R.string.lilith_sdk_abroad_register_forbid_for_ip),callback);
                break;
            case 11001:
            case 11201:
                if(LilithSDK.getInstance().isShowCustomDialog()){
                    UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                    activity.finish();
                    return true;
                }
                // Built with setCancelable(false) and a single confirm button, which dismisses the
                // dialog, restarts quick login with the code and finishes. The UI variant shows
                // only the default button for these codes.
                new CommonDialog(activity)
                        .setContent(activity.getString(R.string.lilith_sdk_abroad_register_or_login_forbid))
                        .setCancelable(false)
                        .setSingleButton(
                                activity.getString(R.string.lilith_sdk_confirm), new CommonDialogCallback() {
                                    @Override
                                    public void onResult(AlertDialog dialog) {
                                        // The null check guards only the dismiss; the login
                                        // restart and finish run either way.
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        UILessLoginManager.getInstance().startLogin(activity, LoginType.TYPE_QUICK_LOGIN, code);
                                        activity.finish();
                                    }
                                })
                        .show();
                break;
            case 11401:
                CommonToast.makeCommonText(activity,
                        R.string.lilith_sdk_abroad_server_lilith_login_valid_failed,
                        Toast.LENGTH_SHORT).showAtCenter();
                break;
            default:
                handled = false;
                break;

        }
        // Same fallback as in the UI variant.
        if (!handled && showDefault) {
            DialogUtils.showErrorDialog(activity, code);
        }
        return handled;
    }


    /**
     * Builds a two-button dialog with setCancelable(false). Each button dismisses the dialog and
     * then calls its own callback method; with a null callback, both buttons only close the
     * dialog.
     */
    public static void showLoginErrorDialog(Activity activity, String content, LoginErrorCallback callback) {
        new CommonDialog(activity)
                .setContent(content)
                .setCancelable(false)
                .setCancelButton(activity.getString(R.string.lilith_park_sdk_uiless_cancel_login),
                        dialog -> {
                            if (null != dialog) {
                                dialog.dismiss();
                            }
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }).setConfirmButton(activity.getString(R.string.lilith_sdk_new_switch_account),
                dialog -> {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    if (callback != null) {
                        callback.onSwitchAccount();
                    }
                })
                .show();
    }

    /**
     * Any actionType other than 7 goes to the device-used screen. The value is passed on as
     * ACTION_TYPE either way, and the calling activity is always finished.
     */
    public static void launchActionActivity(Activity activity, int actionType) {
        Intent intent;
        // action type 7 opens the bind screen
        if (actionType == 7) {
            intent = new Intent(activity, UILessBindActivity.class);
        } else {
            intent = new Intent(activity, UILessUserDeviceUsedActivity.class);
        }
        intent.putExtra("ACTION_TYPE", actionType);
        activity.startActivity(intent);
        activity.finish();
    }
}
