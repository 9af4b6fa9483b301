package com.galnotra.sdk;

import android.app.Activity;
import android.webkit.WebView;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JS objects the SDK's web pages get, and the handlers their calls reach by action.
 */
public class LilithSDKWebApi {

    /**
     * A web view the SDK's pages run in.
     */
    public interface ILilithWebView {
        void llhLoadUrl(String url);
    }

    public final Map<String, WebViewBridgeHandler.JsReceiverCallback> receivers = new ConcurrentHashMap<>();

    /**
     * The JS objects for a page, each with the name the page reaches it by; a mutable list, so a
     * flavour adds its own.
     */
    public List<Pair<WebViewBridgeHandler, String>> getJsInterfaces(Activity activity, ILilithWebView webView) {
        return new ArrayList<>();
    }

    /**
     * Gives a web view the JS objects of its page.
     */
    public <T extends WebView & ILilithWebView> void addJsInterfaces(Activity activity, T webView) {
        for (Pair<WebViewBridgeHandler, String> entry : getJsInterfaces(activity, webView)) {
            webView.addJavascriptInterface(entry.first, entry.second);
        }
    }

    public void registerReceiver(String action, WebViewBridgeHandler.JsReceiverCallback callback) {
        receivers.put(action, callback);
    }

    public void unregisterReceiver(String action) {
        receivers.remove(action);
    }

    public WebViewBridgeHandler.JsReceiverCallback getReceiver(String action) {
        return action == null ? null : receivers.get(action);
    }
}
