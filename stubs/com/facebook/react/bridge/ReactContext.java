// Stand-in for React Native's context: a Context wrapper whose "JS side" is the event listener registered with setEventListener; emits reach that listener, and a JS instance counts as active while one is set. It holds the native modules its instance manager registered.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

public class ReactContext extends ContextWrapper {
    private volatile RCTDeviceEventEmitter eventListener;
    private final Map<Class<?>, NativeModule> nativeModules = new LinkedHashMap<>();

    private final RCTDeviceEventEmitter emitter = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            RCTDeviceEventEmitter listener = eventListener;
            if (listener != null) {
                listener.emit(eventName, data);
            }
        }
    };

    public ReactContext(Context base) {
        super(base);
    }

    /** Registers the listener that hears every emitted event (null detaches it). */
    public void setEventListener(RCTDeviceEventEmitter listener) {
        eventListener = listener;
    }

    public boolean hasActiveCatalystInstance() {
        return eventListener != null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == RCTDeviceEventEmitter.class) {
            return jsInterface.cast(emitter);
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    /** Registers a native module (the instance manager does, for each of its packages' modules). */
    public synchronized void addNativeModule(NativeModule module) {
        nativeModules.put(module.getClass(), module);
    }

    public synchronized <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        return moduleInterface.cast(nativeModules.get(moduleInterface));
    }
}
