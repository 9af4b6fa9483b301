/*
 * Handles the HTTPS reply to a points-consume request and reports one outcome to the callback held
 * by its ConsumePointsTask. A transport failure maps to code -2, an unparseable body to -1, and a
 * server-side failure to the server's own code and message. On success it reads the remaining
 * points, stores them on the session user and broadcasts them. It then delivers success with the
 * balance as a string.
 */
package com.galnotra.sdk.abroad;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.HttpsEngine;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.network.JsonResponse;
import com.galnotra.sdk.common.constant.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumePointsCallback implements HttpsEngine.HttpsResponseCallback {
    public final ConsumePointsTask task;

    public ConsumePointsCallback(ConsumePointsTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(int code, Exception e, Bundle args) {
        LilithSDKAbroadProxy.deliverConsumeNetworkError(task.proxy, task.callback, false, -2, "Network err",
                null);

    }

    @Override
    public void onSuccess(int code, String respBody, Bundle args) {
        JsonResponse jr = JsonResponse.parseData("/v2/api/sdk/pay/consume_lilith_points", respBody);
        if (null == jr) {
            LilithSDKAbroadProxy.deliverConsumeUnknownError(task.proxy, task.callback, false, -1, "Err unknown",
                    null);
        } else if (!jr.isSuccess()) {
            LilithSDKAbroadProxy.deliverConsumeApiError(task.proxy, task.callback, false, jr.getErrCode(), jr.getErrMsg(),
                    null);
        } else {
            //success
            Bundle out = new Bundle();
            // Starts at 0 and keeps that value if the JSON read fails before parsing; success is
            // still delivered in that case, with "0" as restAmount.
            int restPoint = 0;
            try {
                JSONObject data = new JSONObject(jr.getJsonResponse());
                String restPoint_s = data.getString("rest_points");
                restPoint = Integer.parseInt(restPoint_s);

                // Updates the cached user, so later startPayWithDB checks compare against the new
                // balance.
                UserSession us = (UserSession) SDKRuntime.getInstance().
                        getManager(0);

                User user = us.getUser();
                if (null != user) {
                    user.userInfo.setRestPoint(restPoint);
                }

                Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
                // The "price" extra carries the remaining points, not the amount just spent.
                intent.putExtra("type", 11);
                intent.putExtra("price", restPoint);
                SDKRuntime.getInstance().sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            out.putString("restAmount", "" + restPoint);
            LilithSDKAbroadProxy.deliverConsumeSuccess(task.proxy, task.callback, true, 0, "Success",
                    out);
        }
    }
}
