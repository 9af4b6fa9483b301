/*
 * Routes command 322 updates: success passes the JSON at args[3], failure passes the params map
 * and code.
 */
package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

public class JsonResultObserver extends ThreadedUpdater {
    public void onMapResult(Map<String, String> params, int code) {
    }

    public void onJsonResult(JSONObject data) {
    }

    @Override
    public void onUpdate(int cmd, Object[] args) {
        if (cmd != 322) {
            return;
        }

        if (args != null && args.length >= 3) {
            if ((Boolean) args[0]) {
                // A three-element success array has no JSON slot, so null is passed.
                this.onJsonResult(args.length > 3 ? (JSONObject) args[3] : null);
            } else if (args[1] instanceof Map) {
                this.onMapResult((Map) args[1], (Integer) args[2]);
            } else {
                // A non-map args[1] still reports the code, with null params.
                this.onMapResult(null, (Integer) args[2]);
            }
        }
    }

}
