package com.galnotra.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Hands a request's answer (args: success, error code, params, data) to onSuccess or onFailure with
 * the command it answers as the status.
 */
public abstract class JsonResultDispatcher extends ThreadedUpdater {

    public abstract void onSuccess(int status, int errCode, Map<String, String> errMsgMap, JSONObject resultJson);

    public abstract void onFailure(int status, int errCode, Map<String, String> errMsgMap, JSONObject resultJson);

    @Override
    public void onUpdate(int cmd, Object[] args) {
        if (args == null || args.length < 3 || !(args[0] instanceof Boolean) || !(args[1] instanceof Integer)) {
            return;
        }
        Map<String, String> params = args[2] instanceof Map ? (Map<String, String>) args[2] : null;
        JSONObject data = args.length > 3 && args[3] instanceof JSONObject ? (JSONObject) args[3] : null;
        if ((Boolean) args[0]) {
            onSuccess(cmd, (Integer) args[1], params, data);
        } else {
            onFailure(cmd, (Integer) args[1], params, data);
        }
    }
}
