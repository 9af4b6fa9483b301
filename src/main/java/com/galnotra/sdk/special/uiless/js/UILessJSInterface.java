package com.galnotra.sdk.special.uiless.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.galnotra.sdk.LilithSDKWebApi;
import com.galnotra.sdk.WebViewBridgeHandler;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.special.uiless.UILessWebApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "lilith" object of the UILess web pages: a page calls lilith.invoke(action, receiver,
 * params) and the handler registered for the action gets it on the main thread, with the name of
 * the page's receiver to answer through invokeJsReceiver.
 */
public class UILessJSInterface extends WebViewBridgeHandler {

    public static final String TAG = "UILessJSInterface";

    public UILessJSInterface(Activity activity, LilithSDKWebApi.ILilithWebView webView) {
        super(activity, webView);
    }

    @JavascriptInterface
    public void invoke(final String action, final String actionReceiver, final String params) {
        final JsReceiverCallback callback = UILessWebApi.getInstance().getReceiver(action);
        if (callback == null) {
            LLog.w(TAG, "no handler for " + action);
            return;
        }
        JSONObject json;
        try {
            json = params == null || params.isEmpty() ? new JSONObject() : new JSONObject(params);
        } catch (JSONException e) {
            LLog.w(TAG, "bad params for " + action + ": " + params);
            return;
        }
        final JSONObject finalJson = json;
        ThreadManager.getUIHandler().post(() -> callback.onCallback(actionReceiver, getWebView(), finalJson));
    }
}
