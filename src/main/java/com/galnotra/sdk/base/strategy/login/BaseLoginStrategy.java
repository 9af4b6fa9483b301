package com.galnotra.sdk.base.strategy.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.galnotra.sdk.LifecycleHandler;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the login strategies: one login type, run from a screen. A strategy signs the player in
 * with its service (doPreLogin) and hands the login params it got to its listener
 * (onLoginFinished); after the server accepted a login, LoginHandler lets the strategy finish it
 * (executeAfterLogin).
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

    /**
     * Hears how an action a strategy ran for the game (e.g. a share) ended.
     */
    public interface ActionCallback {
        void onResult(boolean success, int errCode, Bundle result);
    }

    public final Activity activity;
    public final LoginType loginType;
    public final LoginListener listener;
    public Bundle extraInfo = new Bundle();
    /**
     * The strategy's activity-result and lifecycle hook, when it registered one.
     */
    public LifecycleHandler lifecycleHandler;
    /**
     * Whether a failed sign-in shows its error to the player.
     */
    public boolean showFailureTip = true;

    public BaseLoginStrategy(Activity activity, LoginType loginType, LoginListener listener) {
        this.activity = activity;
        this.loginType = loginType;
        this.listener = listener;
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
     * The login's name as shown to the player; the type's name unless a strategy says otherwise.
     */
    public String getLoginName() {
        return String.valueOf(loginType);
    }

    /**
     * The params the sign-in gathered so far.
     */
    public Map<String, String> getLoginInfo() {
        return new HashMap<>();
    }

    /**
     * The strategy's own login button, or null when the screen shows its own row.
     */
    public abstract View createLoginView(int index);

    /**
     * Signs the player in with the strategy's service, starting from the given params; the result
     * comes through onLoginFinished.
     */
    public abstract void doPreLogin(Map<String, String> params);

    /**
     * Hands the sign-in's result to the listener once.
     */
    public void onLoginFinished(boolean success, int errCode, Map<String, String> params) {
        if (listener == null) {
            return;
        }
        if (success) {
            listener.onLoginSuccess(loginType == null ? -1 : loginType.getLoginType(), params, this);
        } else {
            listener.onLoginFail(errCode, params, this);
        }
    }

    /**
     * Runs an action of the game's with the strategy's service; strategies without actions fail it.
     */
    public void doAction(int action, Bundle bundle, ActionCallback callback) {
        if (callback != null) {
            callback.onResult(false, -1, null);
        }
    }

    /**
     * Signs in again for an action on the logged-in account (e.g. linking Play Games): the action
     * and its extras go with the sign-in it starts; strategies that re-authenticate differently
     * override this.
     */
    public void startActionReAuth(int action, Bundle extra) {
        extraInfo.putInt("action", action);
        if (extra != null) {
            extraInfo.putAll(extra);
        }
        doPreLogin(new HashMap<>());
    }

    /**
     * True when the strategy finishes the login itself through the callback; by default the
     * login finishes at once.
     */
    public boolean executeAfterLogin(User user, JSONObject data, AfterLoginCallback callback) {
        return false;
    }
}
