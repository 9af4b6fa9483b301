/*
 * Runnable that startPayWithDB queues on the short-task executor. run sends the prepared params to
 * the consume endpoint and hands the reply to a ConsumePointsCallback, which reads proxy and
 * callback back from this task.
 */
package com.galnotra.sdk.abroad;

import com.galnotra.sdk.ActivityResultCallback;
import com.galnotra.sdk.HttpRequest;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;

import java.util.Map;

public class ConsumePointsTask implements Runnable {
    public final LilithSDKAbroadProxy proxy;
    public final ActivityResultCallback callback;
    public final Map params;


    public ConsumePointsTask(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, Map params) {
        this.proxy = proxy;
        this.callback = callback;
        this.params = params;
    }

    @Override
    public void run() {
        // The same path and params go both to execute and to the HttpRequest.
        ConsumePointsCallback httpsCallback = new ConsumePointsCallback(this);
        SDKRuntime.getInstance().getHttpsEngine().execute(
                "/v2/api/sdk/pay/consume_lilith_points", params, new
                        HttpRequest(httpsCallback, Constants.HttpsConstants.getPort(),
                                "/v2/api/sdk/pay/consume_lilith_points", params));
    }
}
