/*
 * Turns command 300 updates into success or failure callbacks, which subclasses override; both
 * defaults do nothing.
 */
package com.galnotra.sdk;

import java.util.Map;

public class BooleanResultObserver extends ThreadedUpdater {
    public void onFailed(int cmd, int code, Map<String, String> params) {
    }

    public void onSucceeded(int cmd, int code, Map<String, String> params) {
    }

    @Override
    public void onUpdate(int cmd, Object[] args) {
        if (cmd != 300) {
            return;
        }

        // Expects args as success flag, Integer code, then params map; shorter arrays are dropped
        // without a call.
        if (args != null && args.length >= 3) {
            if ((Boolean) args[0]) {
                this.onSucceeded(cmd, (Integer) args[1], (Map) args[2]);
            } else {
                this.onFailed(cmd, (Integer) args[1], (Map) args[2]);
            }
        }
    }
}
