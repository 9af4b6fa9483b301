/*
 * Dispatches updates of at least four args: command 45 passes flag, code, map and JSON; command
 * 312 drops the map; others are ignored.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class ResponseObserver2 extends ThreadedUpdater {
    public void onResultWithMap(boolean success, int code, Map<String, String> params, JSONObject data) {
    }

    public void onResult(boolean success, int code, JSONObject data) {
    }

    @Override
    public void onUpdate(int cmd, Object[] args) {
        // Shorter arrays are dropped for both commands, even though 312 never reads args[2].
        if (args != null && args.length >= 4) {
            if (cmd != 45) {
                if (cmd == 312) {
                    this.onResult((Boolean) args[0], (Integer) args[1], (JSONObject) args[3]);
                }
            } else {
                this.onResultWithMap((Boolean) args[0], (Integer) args[1], (Map) args[2], (JSONObject) args[3]);
            }
        }
    }
}
