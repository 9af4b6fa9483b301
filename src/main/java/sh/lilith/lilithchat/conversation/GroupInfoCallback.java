/*
 * Applies a basic-info response to one conversation's cached group name and avatar. On error code
 * 0 with a body, group_name and group_avatar_url replace the cached values when either cached
 * value is empty or differs, and the result is written through ConversationMessageDao. Error
 * responses change nothing.
 */
package sh.lilith.lilithchat.conversation;

import android.text.TextUtils;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.net.cache.ResponseCallback;

class GroupInfoCallback implements ResponseCallback<JSONObject> {
    final GroupInfoLoader loader;

    GroupInfoCallback(GroupInfoLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResult(JSONObject resp, boolean isCache, int statusCode, int errCode, String errMsg) {
        if (errCode == 0 && resp != null) {
            // A same name with a new avatar URL still rewrites and saves both fields.
            if (TextUtils.isEmpty(loader.message.senderName)
                    || !loader.message.senderName.equals(resp.optString("group_name"))
                    || TextUtils.isEmpty(loader.message.avatarUrl)
                    || !loader.message.avatarUrl.equals(resp.optString("group_avatar_url"))) {
                loader.message.senderName = resp.optString("group_name");
                loader.message.avatarUrl = resp.optString("group_avatar_url");
                ConversationMessageDao.updateSenderAndAvatar(loader.message.msgType, loader.message.senderId, loader.message.senderName, loader.message.avatarUrl);
            }
        }
    }
}
