/*
 * Sends file list, info and delete requests as HTTPS commands 326, 327 and 328 through the
 * inherited sendHttpsRequest. Each request method looks up its entry in CMD_FILE_MAP by the same
 * command id it sends. onReceive passes replies for those three ids on to observers.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.common.constant.Constants;

import java.util.Map;

import org.json.JSONObject;

/**
 * 文件相关HTTP请求发送
 */
public class FileRequestSender extends ProtoHandler {

    @Override
    public void onReceive(int cmdId, Map<String, String> params, Bundle headers, boolean failed,
                             int errorCode, JSONObject response) {
        // Any other command id reaching this handler is ignored.
        switch (cmdId) {
            case 326:
            case 327:
            case 328:
                notifyObservers(cmdId, failed, params, errorCode, response);
                break;
            default:
                break;
        }
    }

    public void requestFileList(Map<String, String> params, HttpsEngine.HttpsResponseCallback callback) {
        // With a null callback no request is sent and nothing is reported to the caller.
        if (callback == null) {
            return;
        }

        sendHttpsRequest(326,
                Constants.HttpsConstants.CMD_FILE_MAP.get(326), params, null, callback);
    }

    public void requestFileInfo(Map<String, String> params, HttpsEngine.HttpsResponseCallback callback) {
        if (callback == null) {
            return;
        }
        sendHttpsRequest(327,
                Constants.HttpsConstants.CMD_FILE_MAP.get(327), params, null, callback);
    }

    public void requestFileDelete(Map<String, String> params, HttpsEngine.HttpsResponseCallback callback) {
        if (callback == null) {
            return;
        }
        sendHttpsRequest(328,
                Constants.HttpsConstants.CMD_FILE_MAP.get(328), params, null, callback);
    }
}
