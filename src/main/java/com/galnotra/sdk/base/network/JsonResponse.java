package com.galnotra.sdk.base.network;

import android.text.TextUtils;

import com.galnotra.sdk.common.constant.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account server's JSON answer: {"code": 0, "msg": "...", "data": {...}}. Code 0 is success.
 */
public class JsonResponse {

    public String path;
    public JSONObject result;
    public int errCode;
    public String errMsg;

    /**
     * Returns null when the body is not a JSON object.
     */
    public static JsonResponse parseData(String path, String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            JsonResponse response = new JsonResponse();
            response.path = path;
            response.result = new JSONObject(body);
            response.errCode = response.result.optInt(Constants.HttpsConstants.ATTR_RESPONSE_V2_CODE, -1);
            response.errMsg = response.result.optString(Constants.HttpsConstants.ATTR_RESPONSE_V2_MESSAGE, "");
            return response;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isSuccess() {
        return errCode == 0;
    }

    public JSONObject getData() {
        return result.optJSONObject(Constants.HttpsConstants.ATTR_RESPONSE_V2_DATA);
    }

    public JSONObject getResult() {
        return result;
    }

    /**
     * The whole answer as JSON text (code, msg, data and any other top-level fields).
     */
    public String getJsonResponse() {
        return result.toString();
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
