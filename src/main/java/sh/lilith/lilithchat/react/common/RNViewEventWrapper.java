/*
 * Bridge module, registered under the name returned by getName, that lets JavaScript read the
 * container size map held by ViewEventEmitter through a Promise.
 */
package sh.lilith.lilithchat.react.common;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNViewEventWrapper extends ReactContextBaseJavaModule {

    public RNViewEventWrapper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LLCViewEvent";
    }


    @ReactMethod
    public void getContainerSize(Promise promise) {
        promise.resolve(ViewEventEmitter.getContainerSizeMap());
    }
}
