/*
 * Reads a named value from the page's JavaScript Bridge object and pushes JSON messages back into
 * it through WebView javascript: URLs. requestParam registers a callback with VipJsCallbackHelper
 * under paramName before running the script. That way the value the script hands to getParamString
 * on the injected interface can be routed back to the caller.
 */
package com.galnotra.sdk;

import android.webkit.WebView;

import org.json.JSONObject;

public class JsBridgeCall {
    public String paramName;
    public JSONObject params;

    public interface ParamCallback {
        void onParam(final String result, JsBridgeCall call);
    }

    public ParamCallback callback;

    /**
     * A null paramCallback makes the call a no-op; a missing paramName or WebView reports null at
     * once.
     */
    public void requestParam(final WebView appWebView, final ParamCallback paramCallback) {
        if (paramCallback == null)
            return;
        if (paramName == null || appWebView == null) {
            paramCallback.onParam(null, this);
            return;
        }
        VipJsCallbackHelper.getInstance().addCallback(paramName, new VipJsCallbackHelper.Callback2() {
            @Override
            public void onCallback(String result, String param) {
                // The callback removes itself after the first matching result, so each request is
                // answered once.
                if (param.equals(paramName)) {
                    paramCallback.onParam(result, JsBridgeCall.this);
                    VipJsCallbackHelper.getInstance().removeCallback(param);
                }
            }
        });
        final String code = "Bridge.getParam(" + paramName + ")";
        appWebView.loadUrl("javascript:" + VipJsCallbackHelper.getInterfaceName() + ".getParamString" + "(" + code + ", '" + paramName + "');void(0);");
    }

    public void postMessage(final WebView appWebView, final JSONObject result) {
        if (result != null) {
            appWebView.loadUrl("javascript:Bridge.postMessage(" + result.toString() + ");void(0);");
        }
    }
}
