/*
 * Exposes the chat service's cached data requests to JavaScript as the native module
 * LLCHttpCacheDataClient. Each method casts the numeric ids from JavaScript to long and forwards
 * them, with forceUpdate, to ChatApi. The promise is resolved through PromiseCallback with a map
 * of code, message, hitCache, expireAt and the converted data. loadContactList builds the same map
 * itself and, for fresh successful friend lists, also refreshes the stored user info on a
 * background thread.
 */
package sh.lilith.lilithchat.react.network;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.UserBasicInfoCache;
import sh.lilith.lilithchat.common.db.UserBasicInfoDao;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.react.util.RNConverter;
import sh.lilith.lilithchat.react.util.RNMapFactory;
import sh.lilith.lilithchat.api.ChatApi;

public class RNHttpCacheDataClientWrapper extends ReactContextBaseJavaModule {

    public RNHttpCacheDataClientWrapper(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module.
        return "LLCHttpCacheDataClient";
    }

    @ReactMethod
    public void loadBlacklist(double uid, boolean forceUpdate, Promise promise) {
        // Ids arrive as JavaScript numbers, which are doubles; the cast to long drops any
        // fraction, so 42.9 becomes 42.
        ChatApi.getBlacklistList((long) uid, forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadChannelInfo(double channelId, boolean forceUpdate, Promise promise) {
        ChatApi.getChannelInfo((long) channelId, forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadChannelMemSettingList(double channelId, double uid, boolean forceUpdate, Promise promise) {
        ChatApi.getChannelMemSettingList((long) channelId, (long) uid, forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadChatList(double uid, boolean forceUpdate, Promise promise) {
        ChatApi.getChatList((long) uid, forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadConfigInfoUI(boolean forceUpdate, Promise promise) {
        ChatApi.getConfigInfoUI(forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadContactList(double uid, boolean forceUpdate, final Promise promise) {
        ChatApi.getFriendList((long) uid, forceUpdate, false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, boolean hitCache, int expiredTime, int code, String message) {
                // Only a response that did not come from the cache, has data and has code 0
                // refreshes the stored user info.
                if (!hitCache && data != null && 0 == code) {
                    try {
                        final JSONArray jSONArray = data.optJSONArray("list");
                        // The refresh is also skipped while LilithChatInternal has no instance.
                        if (!(jSONArray == null || LilithChatInternal.getInstance() == null)) {
                            // Database reads and writes run on the background executor, and the
                            // promise below is resolved without waiting for them.
                            BackgroundExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < jSONArray.length(); i++) {
                                        JSONObject optJSONObject = jSONArray.optJSONObject(i);
                                        // Each entry is matched to its stored info by uid; an
                                        // unknown uid starts from an empty UserBasicInfo.
                                        UserBasicInfo info = UserBasicInfoDao.loadUserBasicInfo(optJSONObject.optLong("uid"));
                                        if (info == null) {
                                            info = new UserBasicInfo();
                                        }
                                        // server_time is multiplied by 1000 before it is compared
                                        // with timestamp, and only newer entries are written. A
                                        // server_time of 1500 gives 1500000, which replaces an
                                        // entry stamped 1499000 but not one stamped 1500000.
                                        if (info.timestamp < optJSONObject.optLong("server_time") * 1000) {
                                            info.userId = optJSONObject.optLong("uid");
                                            info.timestamp = optJSONObject.optLong("server_time") * 1000;
                                            info.avatarUrl = optJSONObject.optString("avatar_url");
                                            info.nickname = optJSONObject.optString("nickname");
                                            info.avatarFrameUrl = optJSONObject.optString("avatar_frame_url");
                                            // The updated info goes through UserBasicInfoCache
                                            // rather than straight to the DAO.
                                            UserBasicInfoCache.getInstance().onResult(info);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Errors raised while scheduling the refresh are only logged; the promise
                        // is still resolved below.
                        e.printStackTrace();
                    }
                }
                // Builds the same map as PromiseCallback and resolves it whether or not the
                // refresh was started.
                WritableMap createMap = RNMapFactory.createMap();
                if (createMap == null) {
                    return;
                }
                createMap.putInt("code", code);
                createMap.putString("message", message);
                createMap.putBoolean("hitCache", hitCache);
                createMap.putInt("expireAt", expiredTime);
                try {
                    // If data cannot be converted, the map is still resolved without a data entry.
                    createMap.putMap("data", RNConverter.toWritableMap(data));
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                promise.resolve(createMap);
            }
        });
    }

    @ReactMethod
    public void loadGroupConfig(double groupUid, boolean forceUpdate, Promise promise) {
        ChatApi.getGroupConfig((long) groupUid, forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadGroupInfoBasic(double groupUid, boolean forceUpdate, Promise promise) {
        ChatApi.getGroupBasicInfo((long) groupUid, forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadGroupMemberInfo(double groupUid, double memberUid, boolean forceUpdate, Promise promise) {
        ChatApi.getGroupMemberInfo((long) groupUid, (long) memberUid, forceUpdate, true, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadIsAddedToBlacklist(double uid, double targetUid, boolean forceUpdate, Promise promise) {
        ChatApi.getBlacklistIsAdded((long) uid, (long) targetUid, forceUpdate, new PromiseCallback(promise));
    }

    /**
     * Both arrays are converted to JSON, and an empty array fills ChatApi's second list argument.
     * A conversion failure resolves null instead of calling ChatApi.
     */
    @ReactMethod
    public void loadMutiBasicInfo(ReadableArray channelIds, ReadableArray uids, boolean forceUpdate, Promise promise) {
        try {
            JSONArray channelIdArray = RNConverter.toJSONArray(channelIds);
            JSONArray uidArray = RNConverter.toJSONArray(uids);
            ChatApi.getMultiInfo(channelIdArray, new JSONArray(), uidArray, forceUpdate, true, new PromiseCallback(promise));
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void loadPersonalPageBasic(double uid, double targetUid, boolean forceUpdate, Promise promise) {
        ChatApi.getPersonalPageBasicInfo((long) uid, (long) targetUid, forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadUserConfig(double uid, boolean forceUpdate, Promise promise) {
        ChatApi.getConfig((long) uid, forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadUserFriendSetting(double uid, double targetUid, boolean forceUpdate, Promise promise) {
        ChatApi.getFriendSetting((long) uid, (long) targetUid, forceUpdate, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadUserInfoBasic(double uid, boolean forceUpdate, Promise promise) {
        ChatApi.getUserBasicInfo((long) uid, forceUpdate, true, new PromiseCallback(promise));
    }

    @ReactMethod
    public void loadUserPersonalPageRoc(double uid, double targetUid, boolean forceUpdate, Promise promise) {
        ChatApi.getPersonalPageRoc((long) uid, (long) targetUid, forceUpdate, new PromiseCallback(promise));
    }

    /**
     * Turns one ChatApi result into the promise answer with code, message, hitCache, expireAt and
     * data, leaving data out if it cannot be converted. If RNMapFactory returns no map, the
     * promise is not resolved.
     */
    private class PromiseCallback implements ResponseCallback<JSONObject> {

        private Promise promise;

        public PromiseCallback(Promise promise) {
            super();
            this.promise = promise;
        }

        @Override
        public void onResult(JSONObject data, boolean hitCache, int expiredTime, int code, String message) {
            WritableMap createMap = RNMapFactory.createMap();
            if (createMap == null) {
                return;
            }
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
}
