/*
 * Loads per-group UI configuration from the server, caches each group's latest successful result
 * in a map keyed by group id, and broadcasts it as UPDATE_GROUP_UI_CONFIG through
 * MessageDispatcher. Every map access synchronizes on the manager, so response callbacks and
 * readers do not interleave. Configs convert to React WritableMap form, one at a time for posting
 * and all together in getAllGroupConfigs.
 */
package sh.lilith.lilithchat.uiconfig;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.react.ReactMappable;
import sh.lilith.lilithchat.react.util.RNMapFactory;

public class GroupUiConfigManager {
    
    public static class GroupUiConfig implements ReactMappable {
        public long groupId;
        public String firstPosition;
        public String secondPosition;
        public String thirdPosition;
        public String fourthPosition;
        
        @Override
        public WritableMap toWritableMap() {
            WritableMap map = RNMapFactory.createWritableMap();
            // A null map from the factory makes the whole conversion return null.
            if (map == null) return null;
            // WritableMap has no long putter, so the id goes in as a double; ids up to 2^53
            // convert exactly.
            map.putDouble("targetId", groupId);
            map.putString("position1", firstPosition);
            map.putString("position2", secondPosition);
            map.putString("position3", thirdPosition);
            map.putString("position4", fourthPosition);
            return map;
        }
    }
    
    public static interface GroupUiConfigCallback {
        void onGroupConfigLoaded(GroupUiConfig config);
    }
    
    private static class SingletonHolder {
        private static final GroupUiConfigManager instance = new GroupUiConfigManager();
    }
    
    public static final GroupUiConfigManager getInstance() {
        return SingletonHolder.instance;
    }
    
    private Map<Long, GroupUiConfig> groupConfigs;
    /**
     * Public although getInstance hands out one shared instance; a manager built directly has its
     * own empty cache.
     */
    public GroupUiConfigManager() {
        groupConfigs = new HashMap<Long, GroupUiConfig>();
    }
    
    public void loadGroupConfig(final long groupId, final GroupUiConfigCallback callback) {
        ChatApi.getGroupConfig(groupId, false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject object, boolean fromCache, int httpStatus,
                    int errCode, String errMsg) {
                // Stays null on a non-zero errCode: the callback gets null and any cached entry
                // for the group is kept.
                GroupUiConfig groupConfig = null;
                if (errCode == 0) {
                    groupConfig = new GroupUiConfig();
                    groupConfig.firstPosition = object.optString("position1");
                    groupConfig.secondPosition = object.optString("position2");
                    groupConfig.thirdPosition = object.optString("position3");
                    groupConfig.fourthPosition = object.optString("position4");
                    groupConfig.groupId = groupId;
                    // A later success for the same group replaces the cached entry, and the post
                    // is made while the lock is held.
                    synchronized (GroupUiConfigManager.this) {
                        groupConfigs.put(groupId, groupConfig);
                        MessageDispatcher.getInstance().post(Message2.MessageType.UPDATE_GROUP_UI_CONFIG, groupConfig.toWritableMap());
                    }
                }
                
                if (callback != null) {
                    callback.onGroupConfigLoaded(groupConfig);
                }
            }
        });
    }
    
    public void refreshGroupConfig(final long groupId) {
        loadGroupConfig(groupId, null);
    }
    
    /**
     * null until the group has loaded successfully at least once.
     */
    public GroupUiConfig getGroupConfig(final long groupId) {
        synchronized (this) {
            return groupConfigs.get(groupId);
        }
    }
    
    public WritableArray getAllGroupConfigs() {
        // Created before taking the lock; a null factory result returns null without touching the
        // map.
        WritableArray array = RNMapFactory.createWritableArray();
        if (array == null) return null;
        synchronized (this) {
            // Entries come out in HashMap order, which follows neither load order nor id order.
            Iterator<Long> itr = groupConfigs.keySet().iterator();
            while (itr.hasNext()) {
                long groupId = itr.next();
                GroupUiConfig config = groupConfigs.get(groupId);
                if (config != null) {
                    array.pushMap(config.toWritableMap());
                }
            }
        }
        return array;
    }
}
