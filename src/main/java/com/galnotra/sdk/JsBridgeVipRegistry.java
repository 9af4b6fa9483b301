/*
 * Keeps a map from bridge action strings to JsBridgeCall handlers, shared through a holder-class
 * singleton; the five constants are the action strings. createHandler and register both store
 * under the handler's paramName, so a second handler for the same action replaces the first.
 */
package com.galnotra.sdk;

import java.util.HashMap;
import java.util.Map;

public class JsBridgeVipRegistry {
    public static final String CLOSE_ACTION = "jsbridge://lilith_vip_close";

    public static final String SHOW_TITLE_BAR_ACTION = "jsbridge://lilith_vip_show_title_bar";

    public static final String HIDE_TITLE_BAR_ACTION = "jsbridge://lilith_vip_hide_title_bar";

    public static final String SHOW_EXIT_BTN_ACTION = "jsbridge://lilith_vip_show_exit_btn";

    public static final String HIDE_EXIT_BTN_ACTION = "jsbridge://lilith_vip_hide_exit_btn";

    public Map<String, JsBridgeCall> handlers = new HashMap<>();

    public JsBridgeVipRegistry() {

    }

    /**
     * INSTANCE is built when SingletonHolder is first used; the public constructor can still make
     * separate registries.
     */
    public static JsBridgeVipRegistry getInstance() {
        return SingletonHolder.getInstance();
    }

    public JsBridgeCall createHandler(String action) {
        JsBridgeCall handler = new JsBridgeCall();
        handler.paramName = action;
        handlers.put(action, handler);

        return handler;
    }

    public void register(JsBridgeCall handler) {
        handlers.put(handler.paramName, handler);
    }

    public JsBridgeCall getHandler(String action) {
        // Returns null for an action with no registered handler.
        return handlers.get(action);
    }


    public static class SingletonHolder {
        public static final JsBridgeVipRegistry INSTANCE = new JsBridgeVipRegistry();

        public static JsBridgeVipRegistry getInstance() {
            return INSTANCE;
        }
    }
}
