package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;

/**
 * Tells the game what an account screen did, through its SDKObservers: {type, success, error code,
 * user or login type}. Login is TYPE_LOGIN, switch TYPE_SWITCH_ACCOUNT, bind TYPE_BIND.
 */
public class AccountSwitchNotifier {
    public static final AccountSwitchNotifier instance = new AccountSwitchNotifier();

    public static AccountSwitchNotifier getInstance() {
        return instance;
    }

    private static User currentUser() {
        return ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
    }

    private static void notifyGame(Object... args) {
        LilithSDK sdk = LilithSDK.getInstance();
        if (sdk != null) {
            sdk.notifySDKObservers(args);
        }
    }

    /**
     * A login went through: the game hears it and the flow's screens close.
     */
    public void notifyLoginSuccess(Activity activity) {
        notifyGame(Constants.BroadcastConstants.TYPE_LOGIN, true, 0, currentUser());
        BaseActivity.finishAll();
    }

    public void notifyLoginFailed(Activity activity, LoginType type, int errCode) {
        notifyGame(Constants.BroadcastConstants.TYPE_LOGIN, false, errCode, type);
    }

    /**
     * A switch to another account went through: the game hears it and the flow's screens close.
     */
    public void notifySwitchAccountSuccess(Activity activity) {
        notifyGame(Constants.BroadcastConstants.TYPE_SWITCH_ACCOUNT, true, 0, currentUser());
        BaseActivity.finishAll();
    }

    public void notifySwitchAccountFail(Activity activity, LoginType type, int errCode) {
        notifyGame(Constants.BroadcastConstants.TYPE_SWITCH_ACCOUNT, false, errCode, type);
    }

    /**
     * A login type was bound to the current user; with relogin the user also logged in again with
     * it, which the game hears as a login.
     */
    public void notifyBindFinish(Activity activity, LoginType type, boolean relogin) {
        notifyGame(Constants.BroadcastConstants.TYPE_BIND, true, 0, type);
        if (relogin) {
            notifyLoginSuccess(activity);
        }
    }

    /**
     * The password changed; the user stays logged in.
     */
    public void notifyPasswordChanged(Activity activity) {
        notifyGame(Constants.BroadcastConstants.TYPE_LOGIN, true, 0, currentUser());
    }

    /**
     * The devices of the account were reset and it logged in again.
     */
    public void notifyAccountReset(Activity activity) {
        notifyGame(Constants.BroadcastConstants.TYPE_SWITCH_ACCOUNT, true, 0, currentUser());
    }

    /**
     * An account flow ended with a code the game handles (e.g. 10020203, e-mail already bound).
     */
    public void notifyResult(Activity activity, int errCode) {
        notifyGame(Constants.BroadcastConstants.TYPE_BIND, errCode == 0, errCode, null);
    }

    /**
     * A login ended the login flow (e.g. a register with the mailed code): the game hears it as
     * the login screen tells its own, a switch for ACTION_TYPE 3 and a login otherwise, and the
     * flow's screens close.
     */
    public void finishLoginFlow(Activity activity) {
        if (activity != null && activity.getIntent() != null && activity.getIntent().getIntExtra("ACTION_TYPE", 0) == 3) {
            notifySwitchAccountSuccess(activity);
        } else {
            notifyLoginSuccess(activity);
        }
    }

    /**
     * A login ended the whole flow (e.g. a register from the first login screen): the game hears
     * the login and the flow's screens close.
     */
    public void finishFlow(Activity activity) {
        notifyLoginSuccess(activity);
    }
}
