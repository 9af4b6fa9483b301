package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.common.constant.Constants;

import org.json.JSONObject;

import java.util.Map;

/**
 * Handler 9: sends the play-time heart beat (cmd 45) and passes the answer to the observers.
 */
public class HeartBeatHandler extends ProtoHandler {

    public void requestHeartBeat(Map<String, String> params) {
        sendHttpsRequest(Constants.ObserverConstants.CMD_HEART_BEAT_V2, params);
    }

    @Override
    public void onReceive(int cmd, Map<String, String> params, Bundle bundle, boolean success, int errCode, JSONObject data) {
        notifyObservers(cmd, success, errCode, params, data);
    }
}
