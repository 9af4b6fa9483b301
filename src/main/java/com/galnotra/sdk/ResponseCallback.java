/*
 * Decodes a bind notification's four arguments and routes them to overridable hooks, which do
 * nothing by default. The link commands call a bind-specific hook and then the generic onSuccess
 * or onFailure. Unlink calls only onUnBindSuccess or onBindFail.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.Constants.ObserverConstants;

import org.json.JSONObject;

import java.util.Map;

/**
 * Observer of the bind commands BindHandler sends (2 mobile, 7 e-mail, 310 third party, 320/321
 * Google Play Games link/unlink). Their notifications carry {success, errCode, params, data}.
 */
public abstract class ResponseCallback extends ThreadedUpdater {

    public void onSuccess(int cmd, Map<String, String> params, JSONObject data) {
    }

    public void onFailure(int errCode, Map<String, String> params, JSONObject data) {
    }

    public void onBindSuccess(int cmd, Map<String, String> params, JSONObject data) {
    }

    public void onBindFail(int errCode, Map<String, String> params) {
    }

    /**
     * By default, a Play Games link failure falls through to onBindFail and drops the data
     * argument.
     */
    public void onPgsBindFail(int errCode, Map<String, String> params, JSONObject data) {
        onBindFail(errCode, params);
    }

    public void onUnBindSuccess(int cmd, Map<String, String> params) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onUpdate(int cmd, Object[] args) {
        // Notifications with fewer than four arguments are ignored. The casts below assume the
        // order success, errCode, params, data.
        if (args == null || args.length < 4) {
            return;
        }
        boolean success = (Boolean) args[0];
        int errCode = (Integer) args[1];
        Map<String, String> params = (Map<String, String>) args[2];
        JSONObject data = (JSONObject) args[3];
        switch (cmd) {
            case ObserverConstants.CMD_BIND:
            case ObserverConstants.CMD_BIND_EMAIL:
            case ObserverConstants.CMD_BIND_THIRD:
            case ObserverConstants.CMD_PGS_LINK:
                if (success) {
                    onBindSuccess(cmd, params, data);
                    onSuccess(cmd, params, data);
                } else {
                    // Only a Play Games link failure passes data to its hook; the other link
                    // commands use onBindFail, which has no data parameter.
                    if (cmd == ObserverConstants.CMD_PGS_LINK) {
                        onPgsBindFail(errCode, params, data);
                    } else {
                        onBindFail(errCode, params);
                    }
                    onFailure(errCode, params, data);
                }
                break;
            // An unlink never reaches onSuccess or onFailure, and an unlink failure goes to
            // onBindFail just like a bind failure.
            case ObserverConstants.CMD_PGS_UNLINK:
                if (success) {
                    onUnBindSuccess(cmd, params);
                } else {
                    onBindFail(errCode, params);
                }
                break;
            default:
                break;
        }
    }
}
