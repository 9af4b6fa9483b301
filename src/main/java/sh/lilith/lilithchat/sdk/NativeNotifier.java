package sh.lilith.lilithchat.sdk;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.GiftDbHelper;
import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.ShareMessage;
import sh.lilith.lilithchat.core.log.Logger;

/**
 * Sends chat events to the native layer. Each method builds a JSON payload, encodes it as UTF-8
 * and passes it to LilithChatInternal.notifyNative with an integer event code. When a put fails,
 * the partly built object is still sent, except in the two message builders.
 */
public class NativeNotifier {

    public static void notifyCallbackList(long callbackId, JSONArray messageList) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("callback_id", callbackId);
            notifyObj.put("chat_message_list", messageList);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even if a put failed, so the payload may lack one or both keys.
        LilithChatInternal.notifyNative(10001, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyChatTarget(long targetId, int chatType) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("target_id", targetId);
            notifyObj.put("chat_type", chatType);
        }
        catch (JSONException e) {
        }
        // Code 16 is also sent by notifyEvent16 with an empty object, so receivers of 16 may get
        // either shape.
        LilithChatInternal.notifyNative(16, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyChatMessage(int subType, long senderUid, String senderName, String avatarUrl, long timestamp, String content) {
        // Fixed values: msg_type 2, content_type 1, and id and name both taken from the sender.
        // With no message index, msg_index is -1. A null sub_title_list is left out, but "" is
        // kept.
        String json = NativeNotifier.buildFullMessageJson(2, 1, senderUid, senderName, senderUid, timestamp, senderName, avatarUrl, content, false, subType, null, null, 0, null, null, null, 0L, null, "", 0, 0, 0);
        // The builder returns null only when a put throws; nothing is sent then.
        if (json != null) {
            LilithChatInternal.notifyNative(1, json.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * Returns null on any exception so that callers skip the send. Keys fed through putOpt are
     * left out when their value is null. vip_level is an int, so it is always present, even as 0.
     */
    private static String buildMessageJson(int msgType, int type, long sender_uid, String sender_name, long id, String name, String avatar_url, String content, boolean is_mentioned, int sub_type, IChatMessageIndex messageIndex, String ext_content, int vip_level, String guild_title, String guild_short_title, JSONObject language_list, long msg_id, long timestamp) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("msg_type", msgType);
            notifyObj.put("content_type", type);
            notifyObj.put("sender_uid", sender_uid);
            notifyObj.put("sender_name", sender_name);
            notifyObj.put("id", id);
            notifyObj.put("msg_id", msg_id);
            notifyObj.put("timestamp", timestamp);
            notifyObj.put("name", name);
            notifyObj.put("avatar_url", avatar_url);
            notifyObj.put("content", content);
            notifyObj.put("is_mentioned", is_mentioned);
            notifyObj.put("sub_type", sub_type);
            // -1 means the message has no index.
            notifyObj.put("msg_index", messageIndex == null ? -1L : messageIndex.getIndexValue());
            // Both null and "" leave the key out, so receivers never see an empty ext_content.
            if (ext_content != null && ext_content.length() > 0) {
                notifyObj.put("ext_content", ext_content);
            }
            notifyObj.putOpt("vip_level", vip_level);
            notifyObj.putOpt("guild_name", guild_title);
            notifyObj.putOpt("guild_abbr_name", guild_short_title);
            if (language_list != null) {
                notifyObj.put("language_list", language_list);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // JSONObject escapes forward slashes; undo that
        String string = notifyObj.toString().replaceAll("\\\\/", "/");
        return string;
    }

    /**
     * 收到消息
     */
    public static void notifyReceivedMessage(ChatMessage message, String name, String avatar_url, boolean is_mentioned) {
        String str;
        switch (message.getMessageContentType()) {
            case 2: {
                str = StringResources.getString("voice");
                break;
            }
            case 3: {
                str = StringResources.getString("photo");
                break;
            }
            default: {
                str = message.content;
                break;
            }
        }
        int vip_level = 0;
        String guild_title = null;
        String guild_short_title = null;
        JSONObject language_list = null;
        String ext_content = null;
        if (message.extContent != null) {
            // optString returns "" for a missing key, so guild_name and guild_abbr_name are sent
            // as "" rather than left out. optInt gives 0, and optJSONObject gives null for a
            // missing or non-object value.
            ext_content = message.extContent.optString("ext_content");
            vip_level = message.extContent.optInt("chat_ext_vip_level");
            guild_title = message.extContent.optString("chat_ext_guild_name");
            guild_short_title = message.extContent.optString("chat_ext_guild_abbr_name");
            language_list = message.extContent.optJSONObject("language_list");
        }
        String message_json = NativeNotifier.buildMessageJson(message.msgType, message.getMessageContentType(),
                message.uid, message.getNickname(), ChatMessage.getChannelIdForMessage(message),
                name, avatar_url, str, is_mentioned,
                0, message.getMessageIndex(), ext_content, vip_level,
                guild_title, guild_short_title, language_list, message.serverMsgId, message.timestamp);
        if (message_json != null) {
            if (Logger.enabled){
                // Only logged when logging is enabled, because the message content is included.
                Logger.debug("LLClog notifyReceivedMessage：msg id" + message.serverMsgId + ",content:"+message.content);
            }
            LilithChatInternal.notifyNative(1, message_json.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * Same fields as buildMessageJson plus game_extra, sub_title_list, the error fields and
     * group_sub_type. The int fields are always present. Null strings are left out.
     */
    private static String buildFullMessageJson(int msgType, int type, long sender_uid, String sender_name, long id, long timestamp, String name, String avatar_url, String content, boolean is_mentioned, int sub_type, IChatMessageIndex messageIndex, String ext_content, int vip_level, String guild_title, String guild_short_title, JSONObject language_list, long msg_id, String game_extra, String title_list, int err_type, int err_code, int groupSubType) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("msg_type", msgType);
            notifyObj.put("content_type", type);
            notifyObj.put("sender_uid", sender_uid);
            notifyObj.put("sender_name", sender_name);
            notifyObj.put("id", id);
            notifyObj.put("timestamp", timestamp);
            notifyObj.put("msg_id", msg_id);
            notifyObj.put("name", name);
            notifyObj.put("avatar_url", avatar_url);
            notifyObj.put("content", content);
            notifyObj.put("is_mentioned", is_mentioned);
            notifyObj.put("sub_type", sub_type);
            notifyObj.put("msg_index", messageIndex == null ? -1L : messageIndex.getIndexValue());
            if (ext_content != null && ext_content.length() > 0) {
                notifyObj.put("ext_content", ext_content);
            }
            notifyObj.putOpt("vip_level", vip_level);
            notifyObj.putOpt("guild_name", guild_title);
            notifyObj.putOpt("guild_abbr_name", guild_short_title);
            if (language_list != null) {
                notifyObj.put("language_list", language_list);
            }

            notifyObj.putOpt("game_extra", game_extra);
            notifyObj.putOpt("sub_title_list", title_list);
            notifyObj.putOpt("error_type", err_type);
            notifyObj.putOpt("error_code", err_code);

            notifyObj.putOpt("group_sub_type", groupSubType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // JSONObject escapes forward slashes; undo that
        String string = notifyObj.toString().replaceAll("\\\\/", "/");
        return string;
    }

    public static void notifyChatMessageByUid(long senderUid, String senderName, String avatarUrl, long timestamp, String content) {
        // sub_type 1. notifyMessage sends the same payload with sub_type 2.
        NativeNotifier.notifyChatMessage(1, senderUid, senderName, avatarUrl, timestamp, content);
    }

    public static void notifyEvent3() {
        // The payload is an empty JSON object, never an empty string.
        LilithChatInternal.notifyNative(3, "{}".getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyEvent4() {
        LilithChatInternal.notifyNative(4, "{}".getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyEvent5() {
        LilithChatInternal.notifyNative(5, "{}".getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyEvent16() {
        LilithChatInternal.notifyNative(16, "{}".getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyExtInfo(String extContent) {
        JSONObject notifyObj = new JSONObject();
        try {
            // Putting null removes the key, giving "{}". Code 8 differs from notifyExtContent
            // (code 6) even though the payload shape is the same.
            notifyObj.put("ext_content", extContent);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(8, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyErrorCode(int errCode) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("err_code", errCode);
        }
        catch (JSONException e) {
        }
        LilithChatInternal.notifyNative(20, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyMessage(long senderUid, String senderName, String avatarUrl, long timestamp, String content) {
        NativeNotifier.notifyChatMessage(2, senderUid, senderName, avatarUrl, timestamp, content);
    }

    /**
     * Sent with code 18. Unlike notifyReceivedMessage, ext_content here is the whole extContent
     * object serialized. It becomes "" and is left out when extContent is absent. name and
     * avatar_url are sent empty.
     */
    public static void notifyMessageWithExt(ChatMessage chatMessage) {
        String content;
        switch (chatMessage.getMessageContentType()) {
            case 2: {
                content = StringResources.getString("voice");
                break;
            }
            case 3: {
                content = StringResources.getString("photo");
                break;
            }
            default: {
                content = chatMessage.content;
                break;
            }
        }
        int vip_level = 0;
        String guild_title = null;
        String guild_short_title = null;
        JSONObject language_list = null;
        JSONObject extContent = chatMessage.extContent;
        if (extContent != null) {
            vip_level = extContent.optInt("chat_ext_vip_level");
            guild_title = extContent.optString("chat_ext_guild_name");
            guild_short_title = extContent.optString("chat_ext_guild_abbr_name");
            language_list = extContent.optJSONObject("language_list");
        }
        String message_json = buildMessageJson(chatMessage.msgType, chatMessage.getMessageContentType(), chatMessage.uid,
                chatMessage.getNickname(), ChatMessage.getChannelIdForMessage(chatMessage), "", "",
                content, false, 0, chatMessage.getMessageIndex(),
                chatMessage.extContent != null ? chatMessage.extContent.toString() : "",
                vip_level, guild_title, guild_short_title, language_list, chatMessage.serverMsgId, chatMessage.timestamp);
        if (message_json != null) {
            LilithChatInternal.notifyNative(18, message_json.getBytes(Charset.forName("UTF-8")));
        }
    }

    public static void notifyRequestResponse(int type, JSONObject request, JSONObject response) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("type", type);
            // A null or empty request or response leaves its key out. type is always present.
            if (request != null && request.length() > 0) {
                notifyObj.put("request", request);
            }
            if (response != null && response.length() > 0) {
                notifyObj.put("response", response);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(10002, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    /**
     * extContent must not be null. The opt calls would throw before anything is sent, and that
     * exception is not a JSONException. Missing fields default to 0 or "".
     */
    public static void notifyShareMessage(long targetId, int msgType, JSONObject extContent) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("target_id", targetId);
            notifyObj.put("msg_type", msgType);
            notifyObj.put("share_message_type", extContent.optInt("chat_ext_share_type", 0));
            notifyObj.put("share_message_id", extContent.optLong("chat_ext_share_id", 0L));
            notifyObj.put("ext_content", extContent.optString("ext_content", ""));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(9, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyShareMessages() {
        // Nothing at all is sent while caching is off.
        if (SdkSettings.getInstance().cacheEnabled) {
            JSONObject notifyObj = new JSONObject();
            List<ShareMessage> list = GiftDbHelper.queryShareMessages(SdkSettings.getInstance().state);
            JSONArray array = new JSONArray();
            if (list != null) {
                for (ShareMessage shareMessage : list) {
                    array.put(shareMessage.shareMessageId);
                }
                try {
                    // A null list leaves "messages" out and sends "{}". An empty list sends an
                    // empty array.
                    notifyObj.put("messages", array);
                } catch (JSONException ignored) {
                }
            }
            LilithChatInternal.notifyNative(17, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * Shares code 17 with notifyShareMessages, but always carries target_id and chat_type.
     */
    public static void notifyShareMessagesFor(long targetId, int chatType) {
        if (SdkSettings.getInstance().cacheEnabled) {
            JSONObject notifyObj = new JSONObject();
            try {
                notifyObj.put("target_id", targetId);
                notifyObj.put("chat_type", chatType);
                List<ShareMessage> list = GiftDbHelper.queryShareMessagesForTarget(SdkSettings.getInstance().state, targetId, chatType);
                JSONArray array = new JSONArray();
                if (list != null) {
                    for (ShareMessage shareMessage : list) {
                        array.put(shareMessage.shareMessageId);
                    }
                    notifyObj.put("messages", array);
                }
            } catch (JSONException ignored) {
            }
            LilithChatInternal.notifyNative(17, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
        }
    }

    public static void notifyString(String string) {
        // Sent as given, with no JSON wrapping. string must not be null.
        LilithChatInternal.notifyNative(7, string.getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyUnreadCount(JSONObject unreadInfo) {
        // A null unreadInfo, or any failure in the send, is caught here, and then nothing is sent.
        try{
            if (Logger.enabled) {
                Logger.debug("LLClog notifyUnreadCount:" + unreadInfo);
            }
            LilithChatInternal.notifyNative(2, unreadInfo.toString().getBytes(Charset.forName("UTF-8")));

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Also uses code 2, like notifyUnreadCount. Only conversations with a nonzero unread count are
     * listed. The top-level unread_count is the caller's value, not the sum of the listed entries.
     * loadAvailableMessages must not return null.
     */
    public static void notifyUnreadConversations(int unreadCount) {
        JSONObject notifyObj = new JSONObject();
        JSONArray arr = new JSONArray();
        List<ConversationMessage> list = ConversationMessageDao.loadAvailableMessages();
        for (int i = 0; i < list.size(); i++) {
            ConversationMessage conversationMessage = list.get(i);
            if (conversationMessage.unreadCount != 0) {
                JSONObject object = new JSONObject();
                try {
                    object.put("msg_type", conversationMessage.msgType);
                    // Both targetId and target_id carry the same senderId, so readers of either
                    // key get the value.
                    object.put("targetId", conversationMessage.senderId);
                    object.put("target_id", conversationMessage.senderId);
                    object.put("unread_count", conversationMessage.unreadCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                arr.put(object);
            }
        }
        try {
            notifyObj.put("unread_count", unreadCount);
            notifyObj.put("conversations", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(2, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    /** Code 4 with the chat, as notifyChatTarget gives code 16 its chat. */
    public static void notifyEvent4InChat(long targetId, int chatType) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("target_id", targetId);
            notifyObj.put("chat_type", chatType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(4, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyTarget(long targetId) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("target_id", targetId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(13, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyUserUid(long uid) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("uid", uid);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(12, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void notifyExtContent(String ext_content) {
        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("ext_content", ext_content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(6, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }
    public static void notifySoundEffect(String sound_effect) {
        // A null sound effect sends nothing at all.
        if(sound_effect == null){
            return;
        }

        JSONObject notifyObj = new JSONObject();
        try {
            notifyObj.put("sound_effect", sound_effect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(19, notifyObj.toString().getBytes(Charset.forName("UTF-8")));
    }
}
