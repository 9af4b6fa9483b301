/*
 * Unpacks key 316 updates of [success flag, error code, param map, optional JSONObject] into empty
 * onSuccess or onFailure hooks; other keys are ignored.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class ResultListener extends ThreadedUpdater {
    @Override
    public void onUpdate(int key, Object[] arg) {
        switch (key) {
            case 316:
                if ((arg != null) && (arg.length >= 3)) {
                    JSONObject data = arg.length > 3 ? (JSONObject) arg[3] : null;
                    if ((boolean) arg[0]) {
                        // The success path drops arg[1]; only failures receive the code.
                        onSuccess((Map<String, String>) arg[2], data);
                    } else {
                        onFailure((int) arg[1], data, (Map<String, String>) arg[2]);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onSuccess(Map<String, String> param, JSONObject data) {

    }

    public void onFailure(int error, JSONObject data, Map<String, String> param) {

    }
}
