package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.ReactContext;

/**
 * Base of the native-to-JS event emitters. All of them send through the one React context the
 * chat's React package hands over when its modules are created; events are dropped while there is
 * none or its JS instance is not running.
 */
public abstract class RNBaseEventEmitter {

    protected static volatile ReactContext reactContext;

    public static void setReactContext(ReactContext context) {
        reactContext = context;
    }

    protected boolean isContextReady() {
        ReactContext context = reactContext;
        return context != null && context.hasActiveCatalystInstance();
    }

    protected boolean isActive() {
        return isContextReady();
    }
}
