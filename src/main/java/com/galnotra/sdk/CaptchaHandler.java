/*
 * Sends a user-info lookup by name (command 20) and a captcha check (command 302) through
 * ProtoHandler's sendHttpsRequest. The reply comes back in onReceive, which forwards the outcome,
 * the error code and the request params to SDKRuntime's observers under the same command number.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CaptchaHandler extends ProtoHandler {

    public void requestUserInfo(String name){
        // An empty or null name sends nothing and notifies no one.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Map<String, String> param = new HashMap<String, String>();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(param);
        // The name goes out encrypted under the key id, after the runtime's identifier info has
        // been added.
        param.put("id", ExtendParamsEncoder.encryptParams(SDKRuntime.getInstance().getApplicationContext(), name));
        sendHttpsRequest(20, param);
    }


    /**
     *  发送captcha校验参数到后台校验
     */
    public void submitCaptcha(String captcha_type, String ticket, String randstr, String ext, String notify_url) {
        // A missing ticket or randstr is reported at once as a failed 302 with code 10021002 and
        // null params, without any network call.
        if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(randstr)) {
            onReceive(302, null, null, false, 10021002, null);
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        User currUser = ((UserSession)SDKRuntime.getInstance().getManager(0)).getUser();
        // With no user, empty strings are passed, and putInfoToMap skips empty values, so app_uid
        // and app_token are left out of the request.
        if (currUser != null) {
            putInfoToMap(map, "app_uid", "" + currUser.getAppUid());
            putInfoToMap(map, "app_token", currUser.getAppToken());
        }else {
            putInfoToMap(map, "app_uid", "");
            putInfoToMap(map, "app_token", "");
        }

        SDKRuntime.getInstance().wrapIdentifierInfoToParams(map);
        // Each key is added only when its value is non-empty, so optional fields such as ext and
        // notify_url may be missing from the request.
        putInfoToMap(map, "captcha_type", captcha_type);
        putInfoToMap(map, "captcha_ticket", ticket);
        putInfoToMap(map, "captcha_randstr", randstr);
        putInfoToMap(map, "ext", ext);
        putInfoToMap(map, "notify_url", notify_url);
        sendHttpsRequest(302, map);

    }

    @Override
    public void onReceive(int cmd, Map<String, String> params, Bundle extend, boolean success, int errCode, JSONObject data) {
        switch (cmd){
            case 302: // captcha
                // Only a successful captcha passes the response data on to observers; every other
                // path sends just the outcome, the code and the params.
                if (success) {
                    notifyObservers(cmd, true, 0, params, data);
                } else {
                    notifyObservers(cmd, false, errCode, params);
                }
                break;
            case 311:
            case 20:
            case 21:
            case 22:
                if (success) {
                    notifyObservers(cmd, true, 0, params);
                } else {
                    notifyObservers(cmd, false, errCode, params);
                }
                break;
            // Any other command is ignored.
            default:
                break;
        }
    }
}
