/*
 * Applies a chat-list response to one conversation's cached name and avatar. The name comes from
 * the name key, and the avatar is joined by GroupChannelHelper from the members' uids. A nonzero
 * error code or a null body returns before anything is read.
 */
package sh.lilith.lilithchat.conversation;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.group.GroupChannelHelper;
import sh.lilith.lilithchat.net.cache.ResponseCallback;

class GroupMembersCallback implements ResponseCallback<JSONObject> {
    final GroupMembersLoader loader;

    GroupMembersCallback(GroupMembersLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResult(JSONObject resp, boolean isCache, int statusCode, int errCode, String errMsg) {
        if (errCode != 0 || resp == null) {
            return;
        }

        String gname = resp.optString("name");
        JSONArray members = resp.optJSONArray("members");
        List<Long> memberUids = new ArrayList<>();
        // Members are read in array order, and entries that are not objects are skipped, so the
        // uid list can be shorter than the array.
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member != null) {
                memberUids.add(member.optLong("uid"));
            }
        }

        String groupImage = GroupChannelHelper.joinAvatarUrls(memberUids);
        // Nothing is written when the cached name and avatar are both non-empty and equal the
        // response's group_name and group_avatar_url. Otherwise both fields are replaced and saved
        // through ConversationMessageDao.
        if (!TextUtils.isEmpty(loader.message.senderName)
                && loader.message.senderName.equals(resp.optString("group_name"))
                && !TextUtils.isEmpty(loader.message.avatarUrl)
                && loader.message.avatarUrl.equals(resp.optString("group_avatar_url"))) {
            return;
        }
        loader.message.senderName = gname;
        loader.message.avatarUrl = groupImage;
        ConversationMessageDao.updateSenderAndAvatar(loader.message.msgType, loader.message.senderId, loader.message
                .senderName, loader.message.avatarUrl);
    }
}
