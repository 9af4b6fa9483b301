/*
 * Turns path-608 order status results into onSuccess or onFail callbacks that subclasses override.
 * A null argument array, an array shorter than three, or any other command is ignored.
 */
package com.galnotra.sdk.payment.tpp.internal.observer;

import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.ThreadedUpdater;

import java.util.Map;

import org.json.JSONObject;

public class PayOrderStatusObserver extends ThreadedUpdater {

    public void onSuccess(Map<String, String> paramters, JSONObject body) {
    }

    public void onFail(Map<String, String> paramters, int errCode) {
    }

    @Override
    public void onUpdate(int command, Object[] args) {
        if (null == args || args.length < 3) {
            return;
        }
        if (command == 608) {
            boolean isSuccess = (Boolean) args[0];
            // A failed cast, or an exception thrown by a subclass callback, is caught and logged
            // with the class tag and does not leave onUpdate.
            try {
                if (isSuccess) {
                    onSuccess((Map<String, String>) args[1], (JSONObject) args[3]);
                } else {
                    onFail((Map<String, String>) args[1], (Integer) args[3]);
                }
            } catch (Exception e) {
                LLog.re("PayOrderStatusObserver", e.toString());
            }
        }
    }

}
