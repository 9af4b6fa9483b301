/*
 * Supplies the web bridge interfaces for the UILess pages: one shared instance adds a
 * UILessJSInterface under the name "lilith" to those the base web API provides.
 */
package com.galnotra.sdk.special.uiless;

import android.app.Activity;

import androidx.core.util.Pair;

import com.galnotra.sdk.LilithSDKWebApi;
import com.galnotra.sdk.special.uiless.js.UILessJSInterface;
import com.galnotra.sdk.WebViewBridgeHandler;

import java.util.List;

/**
 * 通用WEB API集合
 */
public class UILessWebApi extends LilithSDKWebApi {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile UILessWebApi instance;

    public static UILessWebApi getInstance() {
        if (instance == null) {
            synchronized (UILessWebApi.class) {
                if (instance == null) {
                    instance = new UILessWebApi();
                }
            }
        }
        return instance;
    }

    @Override
    public List<Pair<WebViewBridgeHandler, String>> getJsInterfaces(Activity activity, ILilithWebView webView) {

        // The list from the superclass is appended to in place, so it must be mutable.
        List<Pair<WebViewBridgeHandler, String>> interfaces = super.getJsInterfaces(activity, webView);

        interfaces.add(new Pair<>(new UILessJSInterface(activity, webView), "lilith"));

        return interfaces;
    }
}
