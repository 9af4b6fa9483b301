/*
 * Requests the log upload token over HTTP with Volley, cycling through the host list from
 * ParametersHelper. requestToken builds the URL from the current host index, posts the parameters
 * as JSON and maps the reply to the listener's initSuccess or initFail. A network error moves the
 * index to the next host, and makeUrl wraps it back to the first host once it passes the end of
 * the list. The request queue is created once and kept; later calls cancel any request still
 * pending before adding a new one.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.galnotra.sdk.logalihelper.helper.ParametersHelper;
import com.galnotra.sdk.logalihelper.logInterface.HttpCallbackListener;

import java.util.HashMap;

import org.json.JSONObject;

public class SlsTokenHttpClient {

    public static volatile SlsTokenHttpClient instance;
    public RequestQueue requestQueue;

    /**
     * Current position in the host list; it can equal the list size after the last host fails,
     * until makeUrl resets it to 0.
     */
    public int mHostIndex = 0;
    public int timeoutMs = 5000;
    /**
     * Used only when mRetry is set: with Volley's DefaultRetryPolicy and multiplier 1, the first
     * try waits 5000 ms and the one retry 10000 ms.
     */
    public int retryCount = 1;
    public boolean mRetry = false;

    public static SlsTokenHttpClient getInstance() {
        if (instance == null) {
            synchronized (SlsTokenHttpClient.class) {
                if (instance == null) {
                    instance = new SlsTokenHttpClient();
                }
            }
        }
        return instance;
    }

    public void setRetry(boolean mRetry) {
        this.mRetry = mRetry;
    }

    /**
     * Returns an empty string when the host list is null or empty. For a list of two hosts with
     * mHostIndex 2, the index wraps to 0 and the first host is used.
     */
    public String makeUrl() {
        String url = "";
        try {
            //循环使用地址列表
            if (ParametersHelper.getInstance().getUrlHostList() != null
                    && ParametersHelper.getInstance().getUrlHostList().size() > 0) {
                if (mHostIndex >= ParametersHelper.getInstance().getUrlHostList().size()) {
                    mHostIndex = 0;
                }
                url = ParametersHelper.getInstance().getUrlHostList().get(mHostIndex);
                if (!url.contains("https://") && !url.contains("http://")) {
                    url = "https://" + url;
                }
                url += "/api/sdk/sls/token";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Becomes false once switchToNextHost has moved past the last host, and true again after
     * makeUrl wraps the index.
     */
    public boolean hasHost() {
        return ParametersHelper.getInstance().getUrlHostList() != null
                && mHostIndex < ParametersHelper.getInstance().getUrlHostList().size();
    }


    public void requestToken(final Context context, HashMap<String, Object> map, final HttpCallbackListener httpCallbackListener) {
        if (map == null) {
            return;
        }
        if (requestQueue == null) {
            // A queue with no cache and a plain network stack, started once and reused by later
            // calls.
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        } else {
            // Cancels any request still pending under the shared tag, so only the newest token
            // request can deliver a result.
            requestQueue.cancelAll("obj");
        }
        String url = makeUrl();
        System.out.println("=== " + url);
        JSONObject params = new JSONObject(map);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST
                , url
                , params
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A reply with a non-empty error field counts as failure even if the HTTP call
                    // itself succeeded.
                    String err = jsonObject.optString("error");
                    if (!TextUtils.isEmpty(err)) {
                        System.out.println(" === err >>> " + jsonObject.toString());
                        if (httpCallbackListener != null) {
                            httpCallbackListener.initFail();
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (httpCallbackListener != null) {
                    httpCallbackListener.initSuccess(jsonObject);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The host moves on before the listener is told, so the next request goes to the
                // following host.
                switchToNextHost();
                if (httpCallbackListener != null) {
                    httpCallbackListener.initFail();
                }
            }
        });
        request.setTag("obj");
        if (mRetry) {
            // Without mRetry, Volley's default retry policy for the request is used instead.
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, retryCount, 1));
        }
        requestQueue.add(request);
    }

    /**
     * 切换到下一个主机
     */
    public void switchToNextHost() {
        // Stops at the list size, so the index goes no further than one past the last host.
        if (ParametersHelper.getInstance().getUrlHostList() != null
                && mHostIndex < ParametersHelper.getInstance().getUrlHostList().size()) {
            mHostIndex++;
        }
    }


}
