/*
 * Reacts only to update type 313. It unpacks an array of the form [success flag, request params,
 * error code, optional JSON] into one of two handler calls.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class ResultDispatcher extends ThreadedUpdater {
    public void handleMapResult(Map<String, String> requestParams, int errorCode) {
    }

    public void handleJsonResult(JSONObject data) {
    }

    @Override
    public void onUpdate(int type, Object[] objects) {
        if (type == 313) {
            // Arrays with fewer than three elements are ignored, as is a null array.
            if (objects != null && objects.length >= 3) {
                boolean isSuccess = (Boolean) objects[0];
                if (isSuccess) {
                    // A success whose array has exactly three elements calls neither handler.
                    if (objects.length > 3) {
                        this.handleJsonResult((JSONObject) objects[3]);
                    }
                } else if (objects[1] instanceof Map) {
                    this.handleMapResult((Map) objects[1], (Integer) objects[2]);
                } else {
                    this.handleMapResult((Map) null, (Integer) objects[2]);
                }
            }
        }

    }
}
