package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * A ResultObserver of the request for a login page (329): args hold the success flag, the params
 * and the JSONObject body on success or the Integer error code on failure.
 */
public class LoginResultObserver extends ResultObserver {

    @Override
    public void onUpdate(int type, Object[] args) {
        if (type != 329) {
            return;
        }
        if ((Boolean) args[0]) {
            onSuccess((Map) args[1], (JSONObject) args[2]);
        } else {
            onFail((Map) args[1], (Integer) args[2]);
        }
    }
}
