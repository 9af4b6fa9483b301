/*
 * Runnable queued by pullGameRequests that builds the signed-in user's query for one page of game
 * requests and posts it to the relation endpoint. run must find a user in the session first;
 * without one it reports code 4 and sends nothing. The reply is handled by a
 * PullGameRequestsCallback, which reads proxy and callback back from this task.
 */
package com.galnotra.sdk.abroad;

import com.galnotra.sdk.ActivityResultCallback;
import com.galnotra.sdk.HttpRequest;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants;

import java.util.HashMap;
import java.util.Map;

public class PullGameRequestsTask implements Runnable {
    public final LilithSDKAbroadProxy proxy;
    public final ActivityResultCallback callback;
    public final String reqId;
    public final int page;

    public PullGameRequestsTask(LilithSDKAbroadProxy proxy, ActivityResultCallback callback, String reqId, int page) {
        this.proxy = proxy;
        this.callback = callback;
        this.reqId = reqId;
        this.page = page;
    }

    @Override
    public void run() {
        UserSession us = (UserSession) SDKRuntime.getInstance().
                getManager(0);

        User user = us.getUser();
        if (null == user) {
            LilithSDKAbroadProxy.deliverRequestsNoUser(proxy, callback, false, 4, "No user logged in",
                    null);
            return;
        }

        Map params = new HashMap();
        params.put("req_id", reqId);
        // Page and uid are sent as strings; pullGameRequests has already rejected pages below 1.
        params.put("page", "" + page);
        params.put("app_uid", "" + user.getAppUid());
        params.put("app_token", user.getAppToken());
        // Adds further identifier fields to the same map before it is sent.
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);

        PullGameRequestsCallback httpsCallback = new PullGameRequestsCallback(this);

        SDKRuntime.getInstance().getHttpsEngine().execute(
                "/v2/api/sdk/relation/get_requests", params, new
                        HttpRequest(httpsCallback, Constants.HttpsConstants.getPort(),
                                "/v2/api/sdk/relation/get_requests", params));
    }
}
