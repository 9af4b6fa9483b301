/*
 * Turns path-607 scan-order results into onSuccess or onFail callbacks for subclasses to override.
 * The success flag is read at index 0, the parameters at index 1, and the body or error code at
 * index 3.
 */
package com.galnotra.sdk.payment.tpp.internal.observer;

import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.ThreadedUpdater;

import java.util.Map;

import org.json.JSONObject;

public class PreScanObserver extends ThreadedUpdater {

    public void onSuccess(Map<String, String> paramters, JSONObject body) {

    }

    public void onFail(Map<String, String> paramters, int errCode) {

    }

    @Override
    public void onUpdate(int command, Object[] paramters) {
        // The null check, the length check and the command check share one early return, so only
        // command 607 reaches the callbacks.
        if (null == paramters || paramters.length < 3 || (command != 607)) {
            return;
        }
        {
            boolean isSuccess = (Boolean) paramters[0];
            // Any exception from a cast or from an overriding callback is caught and logged here,
            // so onUpdate returns normally.
            try {
                if (isSuccess) {
                    onSuccess((Map<String, String>) paramters[1], (JSONObject) paramters[3]);
                } else {
                    onFail((Map<String, String>) paramters[1],
                            (Integer) paramters[3]);
                }
            } catch (Exception e) {
                LLog.re("PreScanObserver", e.toString());
            }
        }
    }

}
