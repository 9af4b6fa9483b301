/*
 * Turns updates of type 303 or 304 into onSuccess or onFail calls, chosen by the Boolean in
 * args[0]; subclasses override those two empty methods, and other types are ignored.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class ResultObserver extends ThreadedUpdater {

    public void onFail(Map<String, String> params, int ec) {
    }

    public void onSuccess(Map<String, String> params, JSONObject body) {
    }

    @Override
    public void onUpdate(int type, Object[] args) {
        switch (type) {
            case 303:
            case 304:
                if ((Boolean) args[0]) {
                    onSuccess((Map) args[1], (JSONObject) args[2]);
                } else {
                    onFail((Map) args[1], (Integer) args[2]);
                }
                break;
        }
    }
}
