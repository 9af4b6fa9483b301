/*
 * Native module LLCHttpDataManager, which lets JavaScript register cache configurations by key and
 * then read, write and refresh cached responses through ChatApi and HttpCacheManager. loadCache
 * and loadFromCacheOnly need a configuration registered under that key first, and reject with code
 * 1001 without one.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.net.cache.KeyTemplate;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.react.util.RNConverter;
import sh.lilith.lilithchat.react.util.RNMapFactory;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.HttpCacheManager;

public class RNHttpDataManagerWrapper extends ReactContextBaseJavaModule {

    public RNHttpDataManagerWrapper(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "LLCHttpDataManager";
    }

    @ReactMethod
    public void addCacheConfig(String key, int expireAt, ReadableArray paramNames, Promise promise) {
        // Passes key, expireAt and the converted paramNames to ChatApi.registerRequest and
        // resolves true at once, without waiting for any result.
        ChatApi.registerRequest(key, expireAt, (String[]) RNConverter.toArray(paramNames));
        promise.resolve(true);
    }

    @ReactMethod
    public void deleteCacheData(String key, ReadableArray keyParams, Promise promise) {
        // Hands key and the converted keyParams to ChatApi.sendRequest and resolves true without
        // waiting for any result.
        ChatApi.sendRequest(key, RNConverter.toArray(keyParams));
        promise.resolve(true);
    }

    @ReactMethod
    public void loadCache(String key, boolean forceUpdate, ReadableArray keyParams, final Promise promise) {
        Object[] params = RNConverter.toArray(keyParams);
        KeyTemplate findRequest = ChatApi.findRequest(key);
        if (findRequest != null) {
            // The template found for key goes to the cache with forceUpdate and the converted
            // keyParams. The result map has the same fields as in the other wrappers, and the
            // promise stays unsettled if no map can be created.
            HttpCacheManager.getCache().request(findRequest, forceUpdate, false, true, new ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject data, boolean hitCache, int expiredTime, int code, String message) {
                    WritableMap createMap = RNMapFactory.createMap();
                    if (createMap != null) {
                        createMap.putInt("code", code);
                        createMap.putString("message", message);
                        createMap.putBoolean("hitCache", hitCache);
                        createMap.putInt("expireAt", expiredTime);
                        try {
                            createMap.putMap("data", RNConverter.toWritableMap(data));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        promise.resolve(createMap);
                    }
                }
            }, params);
        } else {
            promise.reject("1001", "CacheConfig can not be found", new Throwable("CacheConfig can not be found"));
        }
    }

    @ReactMethod
    public void loadFromCacheOnly(String key, ReadableArray keyParams, Promise promise) {
        Object[] params = RNConverter.toArray(keyParams);
        KeyTemplate findRequest = ChatApi.findRequest(key);
        if (findRequest != null) {
            // Reads on the calling thread and resolves the converted JSON directly, without the
            // code and message wrapper; a conversion failure resolves null.
            JSONObject cached = HttpCacheManager.getCache().requestSync(findRequest, params);
            try {
                promise.resolve(RNConverter.toWritableMap(cached));
            } catch (JSONException e) {
                promise.resolve(null);
            }
        } else {
            promise.reject("1001", "CacheConfig can not be found", new Throwable("CacheConfig can not be found"));
        }
    }

    @ReactMethod
    public void setCacheData(String key, ReadableMap data, ReadableArray keyParams, Promise promise) {
        try {
            ChatApi.sendRequestWithBody(key, RNConverter.toJSONObject(data), RNConverter.toArray(keyParams));
            // Resolves true once the call has been made.
            promise.resolve(true);
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that cannot be converted rejects with the JSONException message and no code.
            promise.reject(null, e.getMessage(), e);
        }
    }
}
