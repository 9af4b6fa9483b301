/*
 * Turns path-315 pre-check results into onSuccess or onFail callbacks for subclasses to override.
 * A null argument array, an array shorter than three, or any other command is ignored without a
 * callback.
 */
package com.galnotra.sdk.payment.tpp.internal.observer;

import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.ThreadedUpdater;

import java.util.Map;

import org.json.JSONObject;

public class PreCheckObserver extends ThreadedUpdater {

    public void onSuccess(Map<String, String> parameters, JSONObject object) {

    }

    public void onFail(Map<String, String> parameters, int errCode) {

    }

    @Override
    public void onUpdate(int command, Object[] args) {
        if (null == args || args.length < 3) {
            return;
        }
        if (command == 315) {
            boolean isSuccess = (Boolean) args[0];
            // Exceptions from the casts or from an overriding callback are logged under the class
            // tag rather than rethrown to the updater.
            try {
                if (isSuccess) {
                    onSuccess((Map<String, String>) args[1], (JSONObject) args[3]);
                } else {
                    onFail((Map<String, String>) args[1], (Integer) args[3]);
                }
            } catch (Exception e) {
                LLog.re("PreCheckObserver", e.toString());
            }
        }
    }
}
