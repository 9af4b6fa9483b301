/*
 * Submits a user's identity details for the logged-in account and reports the outcome to observers
 * under command 314. submitIdentity fills a parameter map with device identifiers, the app id, the
 * current user's uid and token, then the entered fields, and sends it. Its early failures go
 * through the seven-argument onReceive, so every outcome leaves through the same notify path. On a
 * success result the current user is marked identified.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdentityVerifier extends ProtoHandler{

    /**
     * The six-argument form is left empty; command 314 replies are handled by the seven-argument
     * form below.
     */
    @Override
    public void onReceive(int cmd, Map<String, String> map, Bundle bundle, boolean requestResult, int errCode, JSONObject respBody) {
    }

    @Override
    public void onReceive(int command, Map<String, String> params, Bundle returns, boolean requestResult, int errCode, JSONObject respBody, JSONObject encryptBody) {
        if (command != 314) {
            return;
        }
        try {
            if (!requestResult) {
                // A failed request forwards the transport error code unchanged.
                notifyObservers(command, false, errCode, params);
                return;
            }

            if (respBody == null) {
                notifyObservers(command, false, errCode, params);
            } else {
                String result = respBody.optString("result");
                if ("success".equals(result)) {
                    User currentLoginUser = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
                    if (currentLoginUser != null) {
                        // 仅当当前用户仍是提交请求的用户时才标记为已认证
                        if (params != null && String.valueOf(currentLoginUser.getAppUid()).equals(params.get("app_uid"))) {
                            currentLoginUser.userInfo.setIdentified(true);
                        }
                    }
                    // Success is reported with code 0 even when the uid check skipped marking the
                    // user.
                    notifyObservers(command, true, 0, params);
                } else {
                    notifyObservers(command, false, errCode, params);
                }
            }
        } catch (Exception e) {
            // Any exception, such as from the session cast, is reported as failure code 10021005.
            notifyObservers(command, false, 10021005, params);
            e.printStackTrace();
        }
    }

    public void submitIdentity(String name, String birthday, String identityID, String sex, String identityPlace, String identityDate, String identityEmail, String identityPhone) {
        // Only the identity code is checked; other fields may be null and are put into the map as
        // null.
        if (identityID == null) {
            onReceive(314, null, null, false, 10021002, null, null);
            return;
        }

        Map<String, String> params = new HashMap<>();
        //加入设备信息
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        User currentLoginUser = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        if (currentLoginUser == null) {
            // With no logged-in user the failure is reported with params null, so observers get no
            // map.
            onReceive(314, null, null, false, 10020013, null, null);
            return;
        } else {
            params.put("app_id", SDKRuntime.getInstance().getConfigParmsInfo().getAppId());
            params.put("app_uid", String.valueOf(currentLoginUser.getAppUid()));
            params.put("app_token", currentLoginUser.getAppToken());
        }
        params.put("name", name);
        params.put("birthday", birthday);
        params.put("identity_code", identityID);
        params.put("sex", sex);
        params.put("identity_place", identityPlace);
        params.put("identity_date", identityDate);
        params.put("identity_email", identityEmail);
        params.put("identity_phone", identityPhone);
        sendHttpsRequest(314, params);
    }

}
