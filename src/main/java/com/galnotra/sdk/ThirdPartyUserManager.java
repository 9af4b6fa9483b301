/*
 * Asks the server for the third-party accounts tied to the logged-in user and broadcasts the
 * answer. queryUserInfo builds the request from the runtime's identifier info plus the user's uid
 * and token, and sends it through handler. The handler's onReceive and the no-user path both end
 * in sendResult, which packs the success flag, error code and list text into one broadcast.
 */
package com.galnotra.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.Constants.ObserverConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager 12: the third-party accounts linked to the logged-in user (command 323). The answer
 * goes to the game as broadcast TYPE_QUERY_THIRD_USER_INFO_CALLBACK with the list as JSON text.
 */
public class ThirdPartyUserManager extends AbstractJsInvoker {

    public final ProtoHandler handler = new ProtoHandler() {
        @Override
        public void onReceive(int cmd, Map<String, String> params, Bundle extend, boolean success, int errCode, JSONObject data) {
            // A missing data object or list is sent as "[]", so the list extra is never null.
            JSONArray list = data == null ? null : data.optJSONArray(Constants.BroadcastConstants.ATTR_THIRD_USER_INFO_LIST);
            sendResult(success, errCode, list == null ? "[]" : list.toString());
        }
    };

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Without a logged-in user the answer is a failure with 10020013 at once.
     */
    public void queryUserInfo() {
        User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        if (user == null) {
            // Answers synchronously with an empty list, before any request is made.
            sendResult(false, 10020013, "[]");
            return;
        }
        Map<String, String> params = new HashMap<>();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        // The uid and token are put after the identifier info, so they win if a key clashes.
        params.put("app_uid", String.valueOf(user.getAppUid()));
        params.put("app_token", user.getAppToken());
        handler.sendHttpsRequest(ObserverConstants.CMD_QUERY_THIRD_USER_INFO, params, null);
    }

    private void sendResult(boolean success, int errCode, String list) {
        // The broadcast action comes from getRequiredAction, applied to the application context.
        Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
        intent.putExtra(Constants.BroadcastConstants.ATTR_TYPE, Constants.BroadcastConstants.TYPE_QUERY_THIRD_USER_INFO_CALLBACK);
        intent.putExtra(Constants.BroadcastConstants.ATTR_SUCCESS, success);
        intent.putExtra(Constants.BroadcastConstants.ATTR_ERR_CODE, errCode);
        intent.putExtra(Constants.BroadcastConstants.ATTR_THIRD_USER_INFO_LIST, list);
        SDKRuntime.getInstance().sendBroadcast(intent);
    }
}
