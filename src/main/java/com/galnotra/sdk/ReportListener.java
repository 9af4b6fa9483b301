/*
 * Unpacks key 305 updates of [success flag, status code, param map, optional JSONObject] into
 * onSuccess or onFailure; both hooks do nothing unless overridden, and other keys are ignored.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class ReportListener extends ThreadedUpdater {
    @Override
    public void onUpdate(int key, Object[] arg) {
        switch (key) {
            case 305:
                if ((arg != null) && (arg.length >= 3)) {
                    // A fourth arg is optional and becomes null when absent; fewer than three args
                    // are dropped.
                    JSONObject data = arg.length > 3 ? (JSONObject) arg[3] : null;
                    if ((boolean) arg[0]) {
                        onSuccess(key, (int) arg[1],
                                (Map<String, String>) arg[2], data);
                    } else {
                        onFailure(key, (int) arg[1],
                                (Map<String, String>) arg[2], data);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onSuccess(int key, int status, Map<String, String> param, JSONObject data) {

    }

    public void onFailure(int key, int error, Map<String, String> param, JSONObject data) {

    }
}
