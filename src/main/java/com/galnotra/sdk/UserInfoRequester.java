/*
 * Builds and sends requests of type 40 and 44 and forwards their results to observers.
 * fetchUserInfo adds session and device fields to a copy of the caller's params and sends from the
 * short-task executor, while queryAccountInfo sends params unchanged. onReceive reports both types
 * either as success with the body or as failure with the error code.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoRequester extends ProtoHandler {


    /**
     * The copy leaves the caller's map untouched. The ad ID is read on the executor thread before
     * sending, and device_id1 and device_id2 are added only when non-empty.
     */
    public void fetchUserInfo(Map<String, String> params, Bundle extraInfo) {
        Map<String, String> virtualParams = new HashMap<String, String>();
        if (params != null) {
            virtualParams.putAll(params);
        }
        User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        if (user != null) {
            virtualParams.put("app_uid", "" + user.getAppUid());
            virtualParams.put("app_token", user.getAppToken());
            SDKRuntime.getInstance().wrapIdentifierInfoToParams(virtualParams);
            virtualParams.put("plat_type", "1");
            String androidID = DeviceUtils.getAndroidId(SDKRuntime.getInstance().getApplicationContext());
            if (!TextUtils.isEmpty(androidID)) {
                virtualParams.put("device_id2", androidID);
            }
            final Map<String, String> finalParams = virtualParams;
            final Bundle finalExtraInfo = extraInfo;
            SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String advertisementID = DeviceUtils.getGoogleAdId(SDKRuntime.getInstance().getApplicationContext());
                    if (advertisementID != null && !advertisementID.isEmpty()) {
                        finalParams.put("device_id1", advertisementID);
                    }
                    sendHttpsRequest(40, finalParams, finalExtraInfo);
                }
            });
        } else {
            // With no logged-in user, nothing is sent. Failure 10020013 is reported right away on
            // the calling thread, with the original params, which may be null.
            onReceive(40, params, extraInfo, false, 10020013, null);
        }
    }

    public void queryAccountInfo(Map<String, String> params, Bundle extraInfo) {
        sendHttpsRequest(44, params, extraInfo);
    }

    /**
     * Other types are ignored. Success passes requestParams, extraInfo and body; failure adds ec
     * before body.
     */
    @Override
    public void onReceive(int type, Map<String, String> requestParams, Bundle extraInfo, boolean success, int ec, JSONObject body) {
        switch (type) {
            case 40:
            case 44:
                if (success) {
                    notifyObservers(type, true, requestParams, extraInfo, body);
                } else {
                    notifyObservers(type, false, requestParams, extraInfo, ec, body);
                }
                break;
        }
    }
}
