/*
 * Fetches the chat UI configuration from the server, keeps the last successful result in one
 * shared instance, and broadcasts it as UPDATE_CHAT_UI_CONFIG through MessageDispatcher. It reuses
 * the GroupUiConfig type and leaves groupId at 0.
 */
package sh.lilith.lilithchat.uiconfig;

import org.json.JSONObject;

import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.uiconfig.GroupUiConfigManager.GroupUiConfig;

public class ChatUiConfigManager {
    
    public static interface ChatUiConfigCallback {
        void onConfigLoaded(GroupUiConfig config);
    }
    
    private static class SingletonHolder {
        private static final ChatUiConfigManager instance = new ChatUiConfigManager();
    }
    
    public static final ChatUiConfigManager getInstance() {
        return SingletonHolder.instance;
    }
    
    private GroupUiConfig config;
    
    public void reload() {
        loadConfig(null);
    }
    
    public void loadConfig(final ChatUiConfigCallback callback) {
        ChatApi.getConfigInfoUI(false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject object, boolean fromCache, int httpStatus,
                    int errCode, String errMsg) {
                // Stays null on a non-zero errCode, so the callback then gets null and the
                // previously stored config is kept.
                GroupUiConfig config = null;
                if (errCode == 0) {
                    config = new GroupUiConfig();
                    // A missing position key reads as the empty string through optString.
                    config.firstPosition = object.optString("position1");
                    config.secondPosition = object.optString("position2");
                    config.thirdPosition = object.optString("position3");
                    config.fourthPosition = object.optString("position4");
                    ChatUiConfigManager.this.config = config;
                    
                    // The posted payload is the map from toWritableMap, which is null when the map
                    // factory returns null.
                    MessageDispatcher.getInstance().post(Message2.MessageType.UPDATE_CHAT_UI_CONFIG, config.toWritableMap());
                }
                
                if (callback != null) {
                    callback.onConfigLoaded(config);
                }
            }
        });
    }
    
    /**
     * null until the first successful load.
     */
    public GroupUiConfig getConfig() {
        return config;
    }

}
