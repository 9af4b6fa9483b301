package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.os.Bundle;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

import org.json.JSONObject;

import java.util.Map;

/**
 * Base of the login strategies: one login type, run from a screen. After the server accepted a
 * login, LoginHandler lets the strategy finish it (executeAfterLogin).
 */
public abstract class BaseLoginStrategy {

    /**
     * Finishes a login a strategy held back in executeAfterLogin.
     */
    public interface AfterLoginCallback {
        void onComplete(boolean needComeBack, User user, Bundle ext);
    }

    /**
     * Hears how a strategy's sign-in (login or re-auth) ended.
     */
    public interface LoginListener {
        void onLoginSuccess(int type, Map<String, String> params, BaseLoginStrategy strategy);

        void onLoginFail(int errCode, Map<String, String> params, BaseLoginStrategy strategy);
    }

    public final Activity activity;
    public final LoginType loginType;
    public Bundle extraInfo = new Bundle();

    public BaseLoginStrategy(Activity activity, LoginType loginType) {
        this.activity = activity;
        this.loginType = loginType;
    }

    public Activity getActivity() {
        return activity;
    }

    public LoginType getType() {
        return loginType;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    /**
     * Signs in again for an action on the logged-in account (e.g. linking Play Games): the action
     * and its extras go with the strategy's next sign-in; strategies that re-authenticate
     * differently override this.
     */
    public void startActionReAuth(int action, Bundle extra) {
        extraInfo.putInt("action", action);
        if (extra != null) {
            extraInfo.putAll(extra);
        }
    }

    /**
     * True when the strategy finishes the login itself through the callback; by default the
     * login finishes at once.
     */
    public boolean executeAfterLogin(User user, JSONObject data, AfterLoginCallback callback) {
        return false;
    }
}
