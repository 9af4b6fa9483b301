// Stand-in for React Native's device event module: RCTDeviceEventEmitter is the JS side's event interface; ReactContext delivers each emit to the listener registered on it.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
