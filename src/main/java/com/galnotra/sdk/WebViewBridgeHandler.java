/*
 * Base for bridge handlers that hold an activity and a web view and call back into page
 * JavaScript. invokeJsReceiver formats a javascript: URL that calls the page's handleReceivers
 * bridge function with the receiver name and the JSON text as two single-quoted arguments. Each
 * argument passes through escapeJsString so it stays inside its quotes, and the URL is loaded in
 * the web view.
 */
package com.galnotra.sdk;

import android.app.Activity;

import java.lang.ref.SoftReference;
import java.util.Locale;

import org.json.JSONObject;

public abstract class WebViewBridgeHandler {
    /**
     * Soft reference so the handler does not keep the activity alive; getActivity returns null
     * once it is cleared or if none was given.
     */
    public SoftReference<Activity> activityRef;

    public LilithSDKWebApi.ILilithWebView webView;

    public WebViewBridgeHandler(Activity activity, LilithSDKWebApi.ILilithWebView webView) {
        if (null != activity) {
            this.activityRef = new SoftReference<>(activity);
        }

        if (null != webView) {
            this.webView = webView;
        }
    }

    public Activity getActivity() {
        if (null == activityRef) {
            return null;
        }
        return activityRef.get();
    }

    public LilithSDKWebApi.ILilithWebView getWebView() {
        return this.webView;
    }

    public void invokeJsReceiver(String actionReceiver, JSONObject paramJson) {
        LilithSDKWebApi.ILilithWebView webView = getWebView();
        // Without a web view the call is dropped silently.
        if (null == webView) {
            return;
        }

        String params = null;
        if (null != paramJson) {
            params = paramJson.toString();
        }

        String jsCmd = String.format(Locale.US, "javascript:window.lilithBridge.handleReceivers('%s', '%s')",
                escapeJsString(actionReceiver), escapeJsString(params));
        webView.llhLoadUrl(jsCmd);
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        // The extra 16 leaves room for some escapes before the builder grows.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>' || c == '%') {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    public interface JsReceiverCallback {
        void onCallback(String actionReceiver, LilithSDKWebApi.ILilithWebView webView, JSONObject jsonObject);
    }
}
