/*
 * Sends the two verification-code requests: 306 asks for a code for an account and type, and 307
 * submits the code received. Both carry the runtime's identifier info, and when a user is logged
 * in they also carry that user's app_uid and app_token. Every reply is forwarded unchanged to
 * observers.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyCodeHandler extends ProtoHandler {
    public static final String TAG = "VerifyCodeHandler";

    public void requestVerifyCode(String mobile, int type) {
        Map<String, String> params = new HashMap();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        // Manager 0 is cast to UserSession. With no logged-in user, the uid and token are simply
        // omitted.
        UserSession userSession = (UserSession) SDKRuntime.getInstance().getManager(0);
        User user = userSession.getUser();
        if (user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
            params.put("app_token", String.valueOf(user.getAppToken()));
        }
        // The request step sends the account through ExtendParamsEncoder.encryptParams.
        params.put("account", ExtendParamsEncoder.encryptParams(SDKRuntime.getInstance().getApplicationContext(), mobile));
        params.put("type", String.valueOf(type));
        this.sendHttpsRequest(306, params);
    }

    public void submitVerifyCode(String mobile, int type, String code) {
        Map<String, String> params = new HashMap();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        UserSession userSession = (UserSession) SDKRuntime.getInstance().getManager(0);
        User user = userSession.getUser();
        if (user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
            params.put("app_token", String.valueOf(user.getAppToken()));
        }

        // Unlike requestVerifyCode, the account is sent here exactly as given, without
        // encryptParams.
        params.put("account", mobile);
        params.put("type", String.valueOf(type));
        params.put("code", code);
        this.sendHttpsRequest(307, params);
    }

    @Override
    public void onReceive(int cmd, Map<String, String> params, Bundle bundle, boolean success, int errCode, JSONObject data) {
        // Forwards every cmd, including failures, with no filtering.
        this.notifyObservers(cmd, success, errCode, params, data);
    }
}
