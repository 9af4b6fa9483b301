/*
 * Turns update event 323 into onSuccess with args[2] as a JSONObject, or into onFailure. Every
 * other id is ignored.
 */
package com.galnotra.sdk;

import org.json.JSONObject;

public class VerifyResultHandler extends ThreadedUpdater {
    public void onFailure() {
    }

    public void onSuccess(JSONObject data) {

    }

    @Override
    public void onUpdate(int id, Object[] args) {
        if (id != 323) {
            return;
        }
        // Null args or fewer than three elements count as a failure.
        if (args != null && args.length >= 3) {
            try {
                boolean success = (Boolean)args[0];
                if (success) {
                    onSuccess((JSONObject)args[2]);
                    return;
                }
                onFailure();
            }catch (Exception e){
                onFailure();
                e.printStackTrace();
                return;
            }

            return;
        } else {
            onFailure();
        }
    }
}
