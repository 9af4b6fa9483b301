/*
 * Helpers that keep locally stored chat conversations in step with server data. The delete methods
 * queue work on BackgroundExecutor that resets the conversation row, clears and closes its message
 * storage, evicts cached images and removes image rows. The update methods load a conversation row
 * by MsgStorageKey and refresh its name, avatar, receive setting and active time from JSON or user
 * info. syncChannelInfo compares fresh channel payloads with the HTTP cache, and
 * fetchAllChannelInfo batches channel lookups into one request whose result reaches a
 * ChannelInfoCallback.
 */
package sh.lilith.lilithchat.common.db;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.HttpCacheManager;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.group.GroupChannelHelper;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.session.UserSession;

public class ConversationHelper {
    /**
     * Allowed values of channel_change_type that isChannelChangeMessage compares against the
     * message's ext content.
     */
    public static String emptyChangeType = "";
    public static String removeChangeType = "remove";
    public static String changeNameChangeType = "change_name";

    /**
     * A null argument is ignored; all work runs later on a background thread, so the conversation
     * and its data may still exist when this returns.
     */
    public static void deleteConversationMessage(ConversationMessage conversationMsg) {
        if(conversationMsg == null) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessageDao.resetConversation(conversationMsg);
                // Messages are cleared before the storage for the same key is closed, so the clear
                // acts on storage that is still open.
                ChatMessageStorageManagerCompat.getInstance().clearMessages(MsgStorageKey.create(conversationMsg.msgType, conversationMsg.senderId));
                ChatMessageStorageManagerCompat.getInstance().closeStorage(MsgStorageKey.create(conversationMsg.msgType, conversationMsg.senderId));

                // Image rows are read before they are deleted, because their URLs are needed to
                // evict each cached image.
                List<ChatImage> images = ChatImageDao.getChatImages(conversationMsg.msgType, conversationMsg.senderId);
                if (images != null) {
                    for (ChatImage image : images) {
                        if (image != null) {
                            ImageLoader.removeCache(image.url);
                        }
                    }
                }
                ChatImageDao.deleteChatImages(conversationMsg.msgType, conversationMsg.senderId);
            }
        });
    }

    /**
     * Loads the group conversation and fills in group_name, group_avatar_url and recv_msg_setting,
     * which defaults to -1 when the setting object or field is absent. If no row is found, the
     * first assignment throws, the exception is caught and null is returned. Nothing here writes
     * the changes back to the database.
     */
    public static ConversationMessage updateGroupConversation(MsgStorageKey key, JSONObject groupInfo, JSONObject recvMsgSetting, JSONObject unreadInfo) {
        ConversationMessage conversation = null;
        try {
            conversation = ConversationMessageDao.findConversation(key.msgType, key.targetId);
            if (groupInfo != null) {
                conversation.senderName = groupInfo.optString("group_name");
                conversation.avatarUrl = groupInfo.optString("group_avatar_url");
            }

            conversation.recvMsgSetting = recvMsgSetting == null ? -1 : recvMsgSetting.optInt("recv_msg_setting", -1);
            conversation.activeTimestamp = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return conversation;
    }

    /**
     * Same cleanup as deleteConversationMessage, but the row is looked up by type and id on the
     * background thread, and the method does nothing if no row matches.
     */
    public static void deleteConversationById(final int msgType, final long targetId) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ConversationMessage conversationMsg = ConversationMessageDao.findConversation(msgType, targetId);
                if(conversationMsg == null) {
                    return;
                }

                ConversationMessageDao.resetConversation(conversationMsg);
                ChatMessageStorageManagerCompat.getInstance().clearMessages(MsgStorageKey.create(conversationMsg.msgType, conversationMsg.senderId));
                ChatMessageStorageManagerCompat.getInstance().closeStorage(MsgStorageKey.create(conversationMsg.msgType, conversationMsg.senderId));

                List<ChatImage> images = ChatImageDao.getChatImages(conversationMsg.msgType, conversationMsg.senderId);
                if (images != null) {
                    for (ChatImage image : images) {
                        if (image != null) {
                            ImageLoader.removeCache(image.url);
                        }
                    }
                }
                ChatImageDao.deleteChatImages(conversationMsg.msgType, conversationMsg.senderId);
            }
        });
    }

    /**
     * Same flow as updateGroupConversation, but the name and avatar come from the user's nickname
     * and avatarUrl, and a null user leaves them unchanged.
     */
    public static ConversationMessage updateUserConversation(MsgStorageKey key, UserBasicInfo userBasicInfo, JSONObject recvMsgSetting, JSONObject unreadInfo) {
        ConversationMessage conversation = null;
        try {
            conversation = ConversationMessageDao.findConversation(key.msgType, key.targetId);
            if (userBasicInfo != null) {
                conversation.senderName = userBasicInfo.nickname;
                conversation.avatarUrl = userBasicInfo.avatarUrl;
            }

            conversation.recvMsgSetting = recvMsgSetting == null ? -1 : recvMsgSetting.optInt("recv_msg_setting", -1);
            conversation.activeTimestamp = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return conversation;
    }

    /**
     * Same flow as the other update methods, but the name comes from the channel's "name" field,
     * the avatar from GroupChannelHelper, and the receive setting from a settings array.
     */
    public static ConversationMessage updateChannelConversation(MsgStorageKey key, JSONObject channelInfo, JSONObject recvMsgSetting, JSONObject unreadInfo) {
        ConversationMessage conversation = null;
        try {
            conversation = ConversationMessageDao.findConversation(key.msgType, key.targetId);
            if (channelInfo != null) {
                conversation.senderName = channelInfo.optString("name");
                conversation.avatarUrl = GroupChannelHelper.getGroupAvatar(channelInfo);
            }

            // Stays -1 unless an entry of type 1 exists. For settings
            // [{type:2,state:0},{type:1,state:1}] the loop skips the first entry, stops at the
            // second and yields 1.
            int recvSetting = -1;
            if (recvMsgSetting != null && recvMsgSetting.has("settings")) {
                JSONArray settings = recvMsgSetting.optJSONArray("settings");
                if (settings != null){
                    for (int i = 0; i < settings.length(); i++) {
                        JSONObject setting = settings.optJSONObject(i);
                        if (setting!= null && setting.optInt("type") == 1) {
                            recvSetting = setting.optInt("state");
                            break;
                        }
                    }
                }
            }

            conversation.recvMsgSetting = recvSetting;
            conversation.activeTimestamp = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return conversation;
    }

    /**
     * True only for content type 5 whose ext content holds a non-empty channel_change_type equal
     * to "change_name" or "remove". A missing ext content or any other value gives false.
     */
    public static boolean isChannelChangeMessage(ChatMessage msg) {
        if (msg == null || msg.getMessageContentType() != 5) {
            return false;
        }

        if (msg.hasExtContent()) {
            String changeType = msg.extContent.optString("channel_change_type", "");
            if (TextUtils.isEmpty(changeType)) {
                return false;
            } else {
                return changeNameChangeType.equals(changeType) || emptyChangeType.equals(changeType) || removeChangeType.equals(changeType);
            }
        }

        return false;
    }

    /**
     * Runs the cache lookups synchronously, so it should stay off the UI thread. Each fresh
     * payload is passed on only when it differs from the cached one or nothing is cached. The
     * comparison is on serialized text, so any difference in serialization counts as a change.
     */
    public static void syncChannelInfo(MsgStorageKey key, JSONObject channelListInfo, JSONObject settingListInfo){
        JSONObject config1 = HttpCacheManager.getCache().requestSync(ChatApi.channelInfo, key.targetId);
        // Without a session user there is no uid for the member-setting lookup, so the method
        // stops before touching either payload.
        if(UserSession.getInstance() == null || UserSession.getInstance().getUser() == null){
            return;
        }

        JSONObject config2 = HttpCacheManager.getCache().requestSync(ChatApi.channelMemSettingList, key.targetId, UserSession.getInstance().getUser().userId);

        if (channelListInfo != null) {
            if (config1 == null || !config1.toString().equals(channelListInfo.toString())) {
                ChatApi.sendTemplateRequestWithBody(ChatApi.channelInfo, channelListInfo, key.targetId);

                // Builds placeholder users holding only the uid of each member and asks
                // UserBasicInfoCache to fetch whatever it lacks. An empty or absent members array
                // triggers no fetch.
                if (channelListInfo.has("members")) {
                    List<UserBasicInfo> memberList = new LinkedList<>();
                    JSONArray members = channelListInfo.optJSONArray("members");

                    if (members != null && members.length() > 0) {
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject memberObj = members.optJSONObject(i);
                            UserBasicInfo user = new UserBasicInfo();
                            user.userId = memberObj.optLong("uid");
                            memberList.add(user);
                        }
                    }

                    if (memberList.size() > 0) {
                        UserBasicInfoCache.getInstance().fetchMissingInfos(memberList, false, null);
                    }
                }
            }
        }

        if (settingListInfo != null) {
            if (config2 == null || !config2.toString().equals(settingListInfo.toString())) {
                ChatApi.sendTemplateRequestWithBody(ChatApi.channelMemSettingList, settingListInfo, key.targetId, UserSession.getInstance().getUser().userId);
            }
        }
    }

    /**
     * Receives the channel_info_list array and the config_info_ui object, or null for both when
     * the request or the parsing fails.
     */
    public interface ChannelInfoCallback {
        void onResult(JSONArray channelInfoList, JSONObject info);
    }

    /**
     * Each key becomes a [msgType, targetId] pair. For keys (3, 100) and (3, 101) the body is
     * {"uid":…, "channel_id_list":[[3,100],[3,101]]}.
     */
    public static void fetchAllChannelInfo(List<MsgStorageKey> keys, final ChannelInfoCallback callback) {
        JSONObject jsonObj = new JSONObject();
        JSONArray channelListJson = new JSONArray();

        for (MsgStorageKey key : keys) {
            JSONArray o = new JSONArray();
            o.put(key.msgType);
            o.put(key.targetId);
            channelListJson.put(o);
        }
        try {
            jsonObj.put("uid", UserSession.getInstance().getUser().userId);
            jsonObj.put("channel_id_list", channelListJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PacketRequester.sendCommonRequest("/whmp/multiinfo.allChannelInfo", jsonObj.toString(), false, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject jsonObject, int code, String message) {
                // A non-zero code, a null body, or a missing field all end in onResult(null,
                // null), so the callback is called once per response.
                if (code == 0 && jsonObject!= null) {
                    try {
                        JSONArray channelInfoList = jsonObject.getJSONArray("channel_info_list");
                        JSONObject info = jsonObject.getJSONObject("config_info_ui");

                        callback.onResult(channelInfoList, info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(null, null);
                    }
                } else {
                    callback.onResult(null, null);
                }
            }
        });
    }
}
