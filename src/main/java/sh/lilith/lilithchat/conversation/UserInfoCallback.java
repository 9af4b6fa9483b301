/*
 * Applies a member-info response to one conversation's cached name and avatar, then completes the
 * waiting task. On error code 0 with a body, nickname and avatar_url replace the cached values
 * when either cached value is empty or differs, and the result is saved through
 * ConversationMessageDao.
 */
package sh.lilith.lilithchat.conversation;

import android.text.TextUtils;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.functional.ValueCallback2;
import sh.lilith.lilithchat.net.cache.ResponseCallback;

class UserInfoCallback implements ResponseCallback<JSONObject> {
    final UserInfoLoader loader;
    final ValueCallback2 callback;

    UserInfoCallback(UserInfoLoader loader, ValueCallback2 callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onResult(JSONObject resp, boolean isCache, int statusCode, int errCode, String errMsg) {
        if (errCode == 0 && resp != null) {
            if (TextUtils.isEmpty(loader.message.senderName)
                    || !loader.message.senderName.equals(resp.optString("nickname"))
                    || TextUtils.isEmpty(loader.message.avatarUrl)
                    || !loader.message.avatarUrl.equals(resp.optString("avatar_url"))) {
                loader.message.senderName = resp.optString("nickname");
                loader.message.avatarUrl = resp.optString("avatar_url");
                ConversationMessageDao.updateSenderAndAvatar(loader.message.msgType, loader.message.senderId, loader.message.senderName, loader.message.avatarUrl);
            }
        }

        // Reached for every result, errors included, so the task built from the loader always gets
        // its completion call.
        callback.accept(null);
    }
}
