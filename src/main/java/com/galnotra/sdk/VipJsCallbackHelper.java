/*
 * One shared object exposed to page JavaScript under the name from getInterfaceName. Each
 * getParamString call is forwarded to every Callback2 registered by name.
 */
package com.galnotra.sdk;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

public class VipJsCallbackHelper {

    public static final VipJsCallbackHelper INSTANCE = new VipJsCallbackHelper();

    /**
     * Keyed by name, so adding an existing name replaces that callback and removal is by name.
     */
    public Map<String, Callback2> callbacks = new HashMap<>();

    public static VipJsCallbackHelper getInstance() {
        return INSTANCE;
    }

    public static String getInterfaceName() {
        return "LilithVipJavascriptCallbackHelper";
    }

    public void removeCallback(String name) {
        callbacks.remove(name);
    }

    public void addCallback(String name, Callback2 callback) {
        callbacks.put(name, callback);
    }

    /**
     * The annotation makes this method callable from page JavaScript once the object is added as a
     * JavaScript interface.
     */
    @JavascriptInterface
    public void getParamString(String type, String json) {
        // Every registered callback gets the same type and json, in HashMap order, which is
        // unspecified.
        for (String callbackId : callbacks.keySet()) {
            Callback2 callback = callbacks.get(callbackId);
            if (callback != null) {
                callback.onCallback(type, json);
            }
        }
    }

    public interface Callback2 {
        void onCallback(String type, String json);
    }

}
