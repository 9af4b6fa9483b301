package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.callback.DeviceQueryCallback;
import com.galnotra.sdk.common.constant.Constants.ObserverConstants;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Command 334: asks the account server whether this device's ids are already registered
 * ("is_register" 1 in the answer). One handler per query; the answer goes to its callback.
 */
public class DeviceQueryHandler extends ProtoHandler {

    public DeviceQueryCallback callback;

    public void queryBindStatus(DeviceQueryCallback callback) {
        this.callback = callback;
        Map<String, String> params = new HashMap<>();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        sendHttpsRequest(ObserverConstants.CMD_QUERY_DEVICE_ID_IS_REGISTER, params, null);
    }

    @Override
    public void onReceive(int cmd, Map<String, String> params, Bundle extend, boolean success, int errCode, JSONObject data) {
        if (callback != null) {
            callback.onResult(success && data != null && data.optInt("is_register") == 1, errCode);
        }
    }
}
