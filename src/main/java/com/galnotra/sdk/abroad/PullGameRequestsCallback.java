/*
 * Turns the HTTPS reply to a game-request query into one result for the callback kept by its
 * PullGameRequestsTask. It uses the same code scheme as the consume callback: -2 for a transport
 * failure, -1 for an unparseable body and the server's code otherwise.
 */
package com.galnotra.sdk.abroad;

import android.os.Bundle;

import com.galnotra.sdk.HttpsEngine;
import com.galnotra.sdk.base.model.GameRequestResponse;
import com.galnotra.sdk.base.network.JsonResponse;

public class PullGameRequestsCallback implements HttpsEngine.HttpsResponseCallback {
    public final PullGameRequestsTask task;

    public PullGameRequestsCallback(PullGameRequestsTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(int code, Exception e, Bundle args) {
        LilithSDKAbroadProxy.deliverRequestsNetworkError(task.proxy, task.callback, false, -2, "Network err",
                null);
    }

    @Override
    public void onSuccess(int code, String respBody, Bundle args) {
        JsonResponse jr = JsonResponse.parseData("/v2/api/sdk/relation/get_requests", respBody);
        if (null == jr) {
            LilithSDKAbroadProxy.deliverRequestsUnknownError(task.proxy, task.callback, false, -1, "Err unknown",
                    null);
        } else if (!jr.isSuccess()) {
            LilithSDKAbroadProxy.deliverRequestsApiError(task.proxy, task.callback, false, jr.getErrCode(), jr.getErrMsg(),
                    null);
        } else {
            //success
            Bundle out = new Bundle();
            // On success the parsed GameRequestResponse travels in the bundle under the key
            // "GameRequestResponse", so the caller reads it back from there.
            out.putSerializable("GameRequestResponse", GameRequestResponse.parse(jr.getData()));
            LilithSDKAbroadProxy.deliverRequestsSuccess(task.proxy, task.callback, true, 0, "Success",
                    out);
        }
    }
}
