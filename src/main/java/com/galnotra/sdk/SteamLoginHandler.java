/*
 * Sends request 329 with the login type parameter taken from LoginType.TYPE_STEAM_LOGIN, then
 * relays the response for that code to observers: the JSON body on success, the code on failure.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.util.Log;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SteamLoginHandler extends ProtoHandler {
    public final String tag = "SteamLoginHandler";

    public final void requestSteamLogin() {
        LLog.d(tag, "getSteamUrlAndLoginId: ");
        Map<String, String> params = new LinkedHashMap();
        params.put("type", String.valueOf(LoginType.TYPE_STEAM_LOGIN.getLoginType()));
        // No bundle is sent, and the response arrives later through onReceive rather than as a
        // return value.
        sendHttpsRequest(329, params, (Bundle) null);
    }

    @Override
    public void onReceive(int requestCode, Map<String, String> params, Bundle headers, boolean isSuccess, int httpCode, JSONObject data) {
        Log.d(tag, "onReceive: ");
        // Responses for any other request code are logged but not forwarded.
        if (requestCode == 329) {
            if (isSuccess) {
                notifyObservers(requestCode, true, params, data);
            } else {
                notifyObservers(requestCode, false, params, httpCode);
            }
        }

    }

}
