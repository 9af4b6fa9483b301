/*
 * Passes only successful login updates on to onLoginSuccess.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.Constants;

import org.json.JSONObject;

import java.util.Map;

/**
 * Hears a successful login (cmd 1): {success, code, params, data}.
 */
public class LoginObserver extends ThreadedUpdater {

    /**
     * Does nothing by default; subclasses override it to act on a login.
     */
    public void onLoginSuccess(int responseCode, Map<String, String> params, JSONObject response) {
    }

    @Override
    public void onUpdate(int cmd, Object[] args) {
        // Failures, other commands and arrays shorter than four are dropped without notice.
        if (cmd == Constants.ObserverConstants.CMD_LOGIN && args != null && args.length >= 4 && (Boolean) args[0]) {
            onLoginSuccess((Integer) args[1], (Map<String, String>) args[2], (JSONObject) args[3]);
        }
    }
}
