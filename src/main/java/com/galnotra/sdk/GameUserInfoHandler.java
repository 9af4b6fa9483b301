/*
 * Saves, loads and deletes one per-user key-value record on the server under the fixed key
 * game_user_info_key, and reports each outcome as a broadcast Intent. saveRecord turns the map
 * into JSON, URL-encodes it and posts it as command 332, and deleteRecord posts an empty value to
 * the same command. loadRecord builds a query string and sends it to the first configured SDK host
 * on the proto thread. Broadcasts carry type 52 for save, 53 for load and 54 for delete, and only
 * load results attach a map. All three need a current user from the session manager and fail at
 * once without one.
 */
package com.galnotra.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * GameUserInfoHandler
 */
public class GameUserInfoHandler extends ProtoHandler {
    public static final String LOG_TAG = "GameUserInfoHandler";
    /**
     * Sent as the load result whenever no stored map was decoded, including on every load failure.
     */
    public HashMap<String, String> customData = new HashMap<>();


    /**
     * Results arrive through the callbacks passed to each request, so this hook does nothing.
     */
    @Override
    public void onReceive(int cmd, Map<String, String> params, Bundle extend, boolean success, int errorCode, JSONObject data) {
    }


    /**
     * Returns an empty string rather than null when encoding throws, for example on null input.
     */
    public static String urlEncode(String data) {
        String encodeStr = "";
        try {
            encodeStr = URLEncoder.encode(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeStr;
    }


    private void sendBroadcastResult(boolean success, int errCode,
            int request_id, Map<String, String> dataMap) {
        try {
            // Receivers must register for the action that Constants derives from the application
            // context.
            Intent intent = new Intent(
                    Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance()
                            .getApplicationContext()));
            intent.putExtra("type", request_id);
            intent.putExtra("success", success);
            intent.putExtra("", errCode);
            // Only load results (53) attach the map; the maps passed here are HashMaps, which are
            // Serializable.
            if (request_id == 53) {
                intent.putExtra("custom_data_map", (Serializable) dataMap);
            }
            SDKRuntime.getInstance().getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteRecord(){
        User currUser = ((UserSession)SDKRuntime.getInstance().getManager(0)).getUser();
        if (currUser == null) {
            // 10990200 marks a missing user, and save and load use the same code.
            sendBroadcastResult(false, 10990200, 54, null);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_uid", String.valueOf(currUser.getAppUid()));
        params.put("app_token", currUser.getAppToken());
        // Delete writes an empty value to the key that save and load use, and load then treats an
        // empty value as an empty record.
        params.put("key", "game_user_info_key");
        params.put("value", "");
        try {
            sendHttpsJsonRequest(332, Constants.HttpsConstants.CMD_FILE_MAP.get(332), params, null, new HttpsEngine.HttpsResponseCallback() {
                @Override
                public void onSuccess(int responseCode, String result, Bundle bundle) {
                    LLog.d(LOG_TAG, "deleteRecord onSuccess: errorCode = " + responseCode + ", response = " + result);
                    // Only status 200 counts as success; any other status is broadcast as the
                    // error code itself.
                    if (responseCode == 200) {
                        sendBroadcastResult(true, 0, 54, null);
                    } else {
                        sendBroadcastResult(false, responseCode, 54, null);
                    }
                }

                @Override
                public void onFailure(int errorCode, Exception e, Bundle bundle) {
                    LLog.e(LOG_TAG, "deleteRecord onFail: errorCode = " + errorCode);
                    sendBroadcastResult(false, errorCode, 54, null);
                }
            });
        }catch (Exception e){
            // This catches only exceptions thrown while posting; network errors arrive through
            // onFailure.
            e.printStackTrace();
            sendBroadcastResult(false, 10990204, 54, null);
        }

    }
    public void saveRecord(Map<String, String> param){
        // A null or empty map is rejected with 10990201 before the user is checked.
        if(param == null || param.isEmpty()){
            sendBroadcastResult(false, 10990201, 52, null);
            return;
        }
        User currUser = ((UserSession)SDKRuntime.getInstance().getManager(0)).getUser();
        if (currUser == null) {
            sendBroadcastResult(false, 10990200, 52, null);
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("app_uid", String.valueOf(currUser.getAppUid()));
        params.put("app_token", currUser.getAppToken());
        params.put("key", "game_user_info_key");
        Gson gson = new Gson();
        try {
            // The raw JSON also goes to the trace log before it is encoded.
            LLog.reportTraceDebugLog(LOG_TAG, gson.toJson(param));
            // The value is the map as JSON, then URL-encoded: {"lv":"3"} is sent as
            // %7B%22lv%22%3A%223%22%7D, and loadRecord reverses both steps.
            params.put("value", urlEncode(gson.toJson(param)));
            sendHttpsJsonRequest(332,
                    Constants.HttpsConstants.CMD_FILE_MAP.get(332),
                    params, null, new HttpsEngine.HttpsResponseCallback() {

                        @Override
                        public void onSuccess(int responseCode, String result, Bundle bundle) {
                            LLog.d(LOG_TAG, "saveRecord onSuccess: errorCode = " + responseCode + ", response = " + result);
                            if (responseCode == 200) {
                                sendBroadcastResult(true, 0, 52, null);
                            } else {
                                sendBroadcastResult(false, responseCode, 52, null);
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, Exception e,
                                           Bundle bundle) {
                            LLog.re(LOG_TAG, "saveRecord onFail " + errorCode);
                            sendBroadcastResult(false, errorCode, 52, null);
                        }
                    });
        } catch (Exception e) {
            // Any exception while encoding or posting is broadcast as 10990202.
            LLog.re(LOG_TAG, "save custom data exception : " + e);
            sendBroadcastResult(false, 10990202, 52, null);
        }
    }

    private void requestRecord(String host, StringBuilder requestParams){
        SDKRuntime.getInstance().getHttpsEngine().requestDirect(host.replaceAll("https://","").replaceAll("http://",""), 443, requestParams.toString(), null, null, new HttpsEngine.HttpsResponseCallback() {
            @Override
            public void onSuccess(int responseCode, String result, Bundle bundle) {
                LLog.reportTraceDebugLog(LOG_TAG, "loadRecord onSuccess: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply without a "data" key is reported like a null data field.
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String value = data.optString("value");
                            // Decoding undoes saveRecord's URL-encoding; a missing value comes
                            // back from optString as an empty string and is reported as success
                            // with customData.
                            value = URLDecoder.decode(value, "UTF-8");
                            if (TextUtils.isEmpty(value)) {
                                sendBroadcastResult(true, 0, 53, customData);
                            } else {
                                Gson gson = new Gson();
                                Type type = new TypeToken<HashMap<String, String>>() {
                                }.getType();
                                // Malformed JSON throws here and falls into the catch, which
                                // broadcasts 10990203.
                                HashMap<String,String> map = gson.fromJson(value, type);
                                sendBroadcastResult(true, 0, 53, map);
                            }
                        } else {
                            Log.e(LOG_TAG, "onSuccess: data is null");
                            // 10990205 covers both a null and a missing data field.
                            sendBroadcastResult(false, 10990205, 53, customData);
                        }
                    } else {
                        Log.e(LOG_TAG, "onSuccess: data is missing");
                        sendBroadcastResult(false, 10990205, 53, customData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LLog.re(LOG_TAG, "loadRecord exception = " + e);
                    sendBroadcastResult(false, 10990203, 53, customData);
                }
            }

            @Override
            public void onFailure(int errorCode, Exception e, Bundle bundle) {
                LLog.re(LOG_TAG, "loadRecord onFail: " + errorCode);
                sendBroadcastResult(false, errorCode, 53, customData);
            }
        });
    }
    public void loadRecord(){
        User currUser = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        if (currUser == null) {
            sendBroadcastResult(false, 10990200, 53, customData);
            return;
        }
        String appUid = String.valueOf(currUser.getAppUid());
        String appToken = currUser.getAppToken();
        String appId = SDKRuntime.getInstance().getConfigParmsInfo().getAppId();
        String gameId = SDKRuntime.getInstance().getConfigParmsInfo().getGameId();
        String envId = SDKRuntime.getInstance().getParkWayEnvId();
        // The path for command 332 is followed by the query, for example
        // path?app_uid=7&app_token=abc&app_id=1&game_id=2&env_id=3&key=game_user_info_key, with
        // values appended as they are.
        StringBuilder requestParams = new StringBuilder(Constants.HttpsConstants.CMD_FILE_MAP
                .get(332))
                .append("?")
                .append("app_uid")
                .append("=")
                .append(appUid)
                .append("&")
                .append("app_token")
                .append("=")
                .append(appToken)
                .append("&")
                .append("app_id")
                .append("=")
                .append(appId)
                .append("&")
                .append("game_id")
                .append("=")
                .append(gameId)
                .append("&")
                .append("env_id")
                .append("=")
                .append(envId)
                .append("&")
                .append("key")
                .append("=")
                .append("game_user_info_key");
        // Only the first host in the list is used, and an empty list throws here, on the caller's
        // thread.
        String hostAddress = SDKRuntime.getInstance().getConfigParmsInfo().getSdkHostList().get(0);
        // The request runs on the proto thread, so loadRecord returns before any result is
        // broadcast.
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler().post(() -> requestRecord(hostAddress, requestParams));
    }
}
