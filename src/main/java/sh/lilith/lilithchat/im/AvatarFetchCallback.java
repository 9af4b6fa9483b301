/*
 * Applies a new avatar URL once the user's basic info comes back from the cache. It runs only when
 * the cached record is not newer than the update task's request time. In that case it sends the
 * record back with the new avatar_url, stores the URL on the session user, and posts a
 * USER_AVATAR_UPDATED event.
 */
package sh.lilith.lilithchat.im;

import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;

import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.react.util.RNMapFactory;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.im.message.Message2.MessageType;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.session.UserSession;

class AvatarFetchCallback implements ResponseCallback<JSONObject> {
    final AvatarUpdateTask avatarUpdateTask;
    final String avatarUrl;
    final long uid;

    AvatarFetchCallback(AvatarUpdateTask avatarUpdateTask, String avatarUrl, long uid) {
        this.avatarUpdateTask = avatarUpdateTask;
        this.avatarUrl = avatarUrl;
        this.uid = uid;
    }

    @Override // sh.lilith.lilithchat.net.cache.ResponseCallback
    public void onResult(JSONObject response, boolean fetchFromCache, int responseCode, int errorCode, String message) {
        // Results with a non-zero error code, or results not served from cache, are ignored.
        if (errorCode == 0 && fetchFromCache) {
            try {
                // A missing field reads as 0, so it passes the check below whenever requestTime is
                // not negative. Example: 1700 becomes 1,700,000 and passes against a requestTime
                // of 1,800,000.
                long lastFetchTime = response.optLong("last_fetch_time") * 1000;
                long originalRequestTime = this.avatarUpdateTask.requestTime;
                if (lastFetchTime <= originalRequestTime) {
                    response.put("avatar_url", this.avatarUrl);
                    // The cached record is reused as the request body, with only avatar_url
                    // replaced.
                    ChatApi.sendTemplateRequestWithBody(ChatApi.userBasicInfo, response, this.uid);
                    UserSession.getInstance().getUser().avatarUrl = this.avatarUrl;
                    WritableMap event = RNMapFactory.createMap();
                    // If the map factory returns null, no event is posted, but the request and the
                    // session change above have already happened.
                    if (event != null) {
                        event.putString("avatar_url", this.avatarUrl);
                        event.putString("uid", Long.toString(this.uid));
                        MessageDispatcher.getInstance().post(MessageType.USER_AVATAR_UPDATED, event);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
