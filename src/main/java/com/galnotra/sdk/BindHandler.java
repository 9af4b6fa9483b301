/*
 * Sends each bind request through the private send method, which adds the logged-in user's
 * credentials and sends an HTTPS request under the command for that kind of bind. Every answer,
 * including the immediate failure when no user is logged in, goes through onReceive to the
 * observers under the same command. AbroadAccountActions.request waits for that command.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants.ObserverConstants;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler 1: binds another login (e-mail, mobile, third party, Google Play Games) to the
 * logged-in user. Results go to observers as {success, errCode, params, data}
 * (see ResponseCallback).
 */
public class BindHandler extends ProtoHandler {

    public static final String TAG = "BindHandler";

    public void bindEmail(Map<String, String> params, Bundle extend) {
        send(ObserverConstants.CMD_BIND_EMAIL, params, extend);
    }

    public void bindMobile(Map<String, String> params, Bundle extend) {
        send(ObserverConstants.CMD_BIND, params, extend);
    }

    public void bindThirdParty(Map<String, String> params, Bundle extend) {
        send(ObserverConstants.CMD_BIND_THIRD, params, extend);
    }

    public void bindPgs(Map<String, String> params, Bundle extend) {
        send(ObserverConstants.CMD_PGS_LINK, params, extend);
    }

    public void bindGooglePlayGames(Map<String, String> params, Bundle extend) {
        // Same request as bindPgs, under CMD_PGS_LINK.
        bindPgs(params, extend);
    }

    public void unbindGooglePlayGames() {
        // Sends no params of its own; send still adds the identifier info and the user's uid and
        // token.
        send(ObserverConstants.CMD_PGS_UNLINK, null, null);
    }

    /**
     * Adds the logged-in user's uid and token; without a user the bind fails at once (10020013).
     */
    private void send(int cmd, Map<String, String> params, Bundle extend) {
        // The caller's map is copied, so it is never changed; null params become an empty map.
        Map<String, String> request = params == null ? new HashMap<>() : new HashMap<>(params);
        User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        if (user == null) {
            // This failure reaches the observers synchronously, before send returns, through the
            // same path as a server answer.
            onReceive(cmd, request, extend, false, 10020013, null);
            return;
        }
        // Identifier info is added first, so app_uid and app_token put afterwards win if the keys
        // clash.
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(request);
        request.put("app_uid", String.valueOf(user.getAppUid()));
        request.put("app_token", user.getAppToken());
        sendHttpsRequest(cmd, request, extend);
    }

    @Override
    public void onReceive(int cmd, Map<String, String> params, Bundle extend, boolean success, int errCode, JSONObject data) {
        // The command comes first, and then {success, errCode, params, data} are passed as the
        // observer's args.
        notifyObservers(cmd, success, errCode, params, data);
    }
}
