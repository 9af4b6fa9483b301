/*
 * Builds the native modules that the chat's React Native instance exposes to JS. On the way, it
 * stores the React application context as the one shared context that every native-to-JS event
 * emitter sends through. The store happens inside createNativeModules, so emitters drop their
 * events until React has asked this package for its modules.
 */
package sh.lilith.lilithchat.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.react.common.RNBaseEventEmitter;
import sh.lilith.lilithchat.react.common.RNUtils;
import sh.lilith.lilithchat.react.common.RNViewEventWrapper;
import sh.lilith.lilithchat.react.network.RNHttpCacheDataClientWrapper;
import sh.lilith.lilithchat.react.network.RNHttpDataClientWrapper;
import sh.lilith.lilithchat.react.network.RNHttpDataManagerWrapper;

/**
 * The chat's React package: the native modules JS calls, and the React context the native-to-JS
 * event emitters send through.
 */
public class LilithChatReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call replaces the earlier context, so when React builds modules for a new context,
        // the emitters switch to it.
        RNBaseEventEmitter.setReactContext(reactContext);
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNUtils(reactContext));
        modules.add(new RNHttpDataClientWrapper(reactContext));
        modules.add(new RNHttpCacheDataClientWrapper(reactContext));
        modules.add(new RNHttpDataManagerWrapper(reactContext));
        modules.add(new RNViewEventWrapper(reactContext));
        return modules;
    }
}
