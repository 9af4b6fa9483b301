/*
 * Turns update events 40 and 44 into one of two overridable hooks, chosen by the Boolean in
 * args[0].
 */
package com.galnotra.sdk;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

public class ShareResultHandler extends ThreadedUpdater {

    public void onShareVideoResult(Map<String, String> businessData, Bundle accountData, JSONObject result){

    }

    public void onShareCodeResult(Map<String, String> businessData, Bundle accountData, int code){

    }

    /**
     * Final, so subclasses customise behaviour only through the two hooks.
     */
    @Override
    public final void onUpdate(int id, Object[] args) {
        if (id == 40 || id == 44) {//分享状态改变
            if (null != args && args.length >= 3) {
                // true sends args[3] as a JSONObject video result, false sends it as an int share
                // code. args[1] and args[2] go to both hooks as the business map and the account
                // Bundle.
                if ((Boolean) args[0]) {
                    onShareVideoResult((Map<String, String>) args[1], (Bundle) args[2], (JSONObject) args[3]);
                } else {
                    onShareCodeResult((Map<String, String>) args[1], (Bundle) args[2], (int) args[3]);
                }
            }
        }
    }

}
