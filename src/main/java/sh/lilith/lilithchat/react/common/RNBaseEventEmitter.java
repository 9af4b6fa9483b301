package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.ReactContext;

/**
 * Base of the emitters that send native events to JS: they hold the React context once the bridge
 * sets it, and emit only while it has a running JS instance.
 */
public class RNBaseEventEmitter {
    protected ReactContext reactContext;

    public void setReactContext(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public boolean isContextReady() {
        return reactContext != null && reactContext.hasActiveCatalystInstance();
    }

    public boolean isActive() {
        return isContextReady();
    }
}
