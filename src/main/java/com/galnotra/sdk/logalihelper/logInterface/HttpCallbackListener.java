package com.galnotra.sdk.logalihelper.logInterface;

import org.json.JSONObject;

/**
 * Hears the answer of the log service's token endpoint.
 */
public interface HttpCallbackListener {
    void initSuccess(JSONObject jsonObject);

    void initFail();
}
