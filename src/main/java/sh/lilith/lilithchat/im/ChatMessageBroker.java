/*
 * Sends the user's chat messages to the server, and stores and files the messages the server
 * pushes or returns from a history pull. Outgoing messages are written to storage and listed in
 * their conversation before the request goes out. The server's answer then sets the stored state
 * to sent or failed and posts an event. Received messages are grouped per conversation by the
 * storage writer. For each group the conversation row is updated, unread messages are counted, and
 * the game is notified. Unread totals, IM events and captcha results also go through here.
 */
package sh.lilith.lilithchat.im;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.b.captcha.CaptchaManager;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.config.AppConfig;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.im.message.Message2.MessageType;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageWriter;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.pojo.CaptchaResult;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.ratelimit.MessageCooldownManager;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.session.UserSession;
import sh.lilith.lilithchat.upload.OssPathUtil;

/**
 * The chat's message hub: sends the user's messages to the chat server, takes the messages the
 * server pushes (through ActionManager), stores both and posts the events the pages and JS listen
 * to.
 */
public class ChatMessageBroker {
    /** ACTIONID of the server pushes handled here. */
    public static final int ACTION_NEW_MESSAGES = 1;
    public static final int ACTION_AVATAR_UPDATED = 2;
    public static final int ACTION_CAPTCHA_TRIGGER = 3;

    /**
     * The state is set with setMessageState. Pulled and pushed messages get STATE_SENT ORed into
     * their flags together with the content type.
     */
    private static final int STATE_SENDING = 256;
    private static final int STATE_SENT = 512;
    private static final int STATE_FAILED = 768;

    /** Notified when a history pull has stored what the server returned. */
    public interface PullChatMessageListener {
        /**
         * hasNext comes from the server's has_next flag. count is the number of parsed messages,
         * and keys are the conversations they were grouped into. On an error code or an empty list
         * it is called with false, 0 and an empty list.
         */
        void onChatMessagePullFinished(boolean hasNext, int count, String msg, List<MsgStorageKey> keys);
    }

    /**
     * The field is volatile so the double-checked creation in getInstance never hands another
     * thread a half-built broker.
     */
    private static volatile ChatMessageBroker instance;

    final MessageDispatcher messageDispatcher = MessageDispatcher.getInstance();
    final ChatMessageStorageWriter storageWriter = ChatMessageStorageManagerCompat.getInstance();
    /**
     * This is compared against each received group's key to decide whether that group's messages
     * count as unread. It is volatile so a change on one thread is seen by the grouping callback.
     */
    private volatile MsgStorageKey currentStorageKey;

    public static ChatMessageBroker getInstance() {
        // The outer check skips the lock once an instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (ChatMessageBroker.class) {
                if (instance == null) {
                    instance = new ChatMessageBroker();
                }
            }
        }
        return instance;
    }

    /** The conversation the user has open (null when none). */
    public void setCurrentStorageKey(MsgStorageKey key) {
        currentStorageKey = key;
    }

    public void send(ChatMessage message, String targetName, String targetAvatarUrl) {
        sendMessage(message, targetName, targetAvatarUrl);
    }

    /** Stores a new message of the user, lists its conversation (the list is told), then sends it. */
    public void sendMessage(final ChatMessage message, String targetName, String targetAvatarUrl) {
        // The state is set before anything else so the stored copy and the listed conversation
        // start as sending. The row is listed and posted before the insert, so the list shows the
        // conversation at once. The network send starts only from the storage callback, with the
        // stored message.
        message.setMessageState(STATE_SENDING);
        listConversation(message, targetName, targetAvatarUrl);
        postConversation(message.msgType, message.targetId);
        storageWriter.insertMessage(message, new ChatMessageStorageWriter.MessageCallback() {
            @Override
            public void onMessage(ChatMessage stored) {
                sendMessage(stored);
            }
        });
    }

    /** Tells the conversation list the conversation's row as stored (the list takes the row, not the message); null when not listed. */
    private ConversationMessage postConversation(int msgType, long targetId) {
        // The row is read back from the DAO, so the list gets the stored name, avatar, last
        // message and unread count rather than the caller's values.
        ConversationMessage conversation = ConversationMessageDao.findConversation(msgType, targetId);
        if (conversation != null) {
            messageDispatcher.post(MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE, conversation);
        }
        return conversation;
    }

    /** Lists the message's conversation when it isn't listed yet, and makes the message its last one. */
    private static void listConversation(ChatMessage message, String name, String avatarUrl) {
        // The conversation is keyed by targetId as senderId. name and avatarUrl only take effect
        // when insertIfAbsent creates the row. updateLastMessage always overwrites the last
        // content and timestamp.
        ConversationMessage conversation = new ConversationMessage();
        conversation.msgType = message.msgType;
        conversation.senderId = message.targetId;
        conversation.senderName = name;
        conversation.avatarUrl = avatarUrl;
        conversation.contentType = message.getMessageContentType();
        conversation.content = message.content;
        conversation.timestamp = message.timestamp;
        ConversationMessageDao.insertIfAbsent(conversation);
        ConversationMessageDao.updateLastMessage(message.msgType, message.targetId, conversation.contentType,
                message.content, message.timestamp);
    }

    /** Sends a stored message to the chat server; the answer marks it sent or failed. */
    public void sendMessage(final ChatMessage message) {
        // An image goes up first; UploadCallback's chain sends it again with its address.
        if (message.getMessageContentType() == 3 && message.content != null && !message.content.startsWith("http")) {
            // Example: content "/sdcard/x.jpg" for uid 7 gives objectKey prefix +
            // "default/7/x.jpg".
            File file = new File(message.content);
            String objectKey = AppConfig.getInstance().getStorageConfig().getPathPrefix() + "default/" + message.uid + "/" + file.getName();
            OssPathUtil.uploadFile(objectKey, file, new UploadCallback(this, message, file, file));
            return;
        }
        // The fields mirror the stored message. ext_content is left out when it is null.
        JSONObject body = new JSONObject();
        try {
            body.put("uid", message.uid);
            body.put("msg_type", message.msgType);
            body.put("target_id", message.targetId);
            body.put("content_type", message.getMessageContentType());
            body.put("content", message.content);
            body.put("timestamp", message.timestamp);
            if (message.extContent != null) body.put("ext_content", message.extContent);
        } catch (JSONException e) {
            // If the body can't be built, no request is made and the message is marked failed
            // straight away.
            markMessageFailed(message);
            return;
        }
        PacketRequester.sendCommonRequest("/whmp/msg.send", body.toString(), new ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, int code, String msg) {
                // Any nonzero code leaves the message failed. Its content is kept so resend can
                // try again.
                if (code != 0) {
                    Logger.log("message not sent: %d %s", code, msg);
                    markMessageFailed(message);
                    return;
                }
                // optLong gives 0 when msg_id is absent.
                message.serverMsgId = data.optLong("msg_id");
                // The server names the conversation's send interval (seconds) with its answer.
                if (data.has("send_interval")) {
                    // This is a static value shared by all conversations. It is only overwritten
                    // when the answer carries the key, so an older interval stays in place
                    // otherwise.
                    MessageCooldownManager.intervalSeconds = data.optLong("send_interval");
                }
                // The state is persisted before the event is posted, so listeners that reload from
                // storage see sent.
                message.setMessageState(STATE_SENT);
                storageWriter.updateMessageFlags(message);
                messageDispatcher.post(MessageType.SEND_CHAT_MSG_SUCCEED, message);
            }
        });
    }

    public void resend(ChatMessage message) {
        // Resend takes the same path as a first send. A local image whose path is still not
        // "http…" is uploaded again.
        message.setMessageState(STATE_SENDING);
        storageWriter.updateMessageFlags(message);
        messageDispatcher.post(MessageType.SEND_CHAT_MSG_START_RESENDING, message);
        sendMessage(message);
    }

    public void markMessageFailed(ChatMessage message) {
        message.setMessageState(STATE_FAILED);
        storageWriter.updateMessageFlags(message);
        messageDispatcher.post(MessageType.SEND_CHAT_MSG_FAILED, message);
    }

    /** A push from the chat server (SEQ 0), by its ACTIONID. */
    public void handleActionResponse(int actionId, JSONObject data) {
        // Pushes without data are dropped for every ACTIONID.
        if (data == null) {
            return;
        }
        switch (actionId) {
            case ACTION_NEW_MESSAGES:
                // A missing msg_list parses to an empty list, which receiveMessages ignores.
                receiveMessages(parseMessages(data.optJSONArray("msg_list")));
                break;
            case ACTION_AVATAR_UPDATED:
                // The push's arrival time goes along with the task.
                BackgroundExecutor.execute(new AvatarUpdateTask(this, data, System.currentTimeMillis()));
                break;
            case ACTION_CAPTCHA_TRIGGER:
                CaptchaManager.getInstance().onTriggerReceived(data);
                break;
            default:
                Logger.log("push %d not handled", actionId);
                break;
        }
    }

    private static List<ChatMessage> parseMessages(JSONArray list) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        // A null array gives an empty list.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            ChatMessage message = new ChatMessage();
            message.msgType = json.optInt("msg_type");
            message.targetId = json.optLong("target_id");
            message.uid = json.optLong("uid");
            // A null fallback keeps absent nickname and content as null rather than empty text.
            message.nickname = json.optString("nickname", null);
            message.content = json.optString("content", null);
            message.extContent = json.optJSONObject("ext_content");
            message.serverMsgId = json.optLong("msg_id");
            message.timestamp = json.optLong("timestamp");
            // Example: content_type 3 becomes flags 3 | 512 = 515.
            message.setFlags(json.optInt("content_type") | STATE_SENT);
            messages.add(message);
        }
        return messages;
    }

    /** Stores received messages in their order, lists and counts their conversations, and hands each conversation's list on. */
    private void receiveMessages(final List<ChatMessage> messages) {
        if (messages.isEmpty()) {
            return;
        }
        storageWriter.groupMessages(messages, new ChatMessageStorageWriter.MessageListCallback() {
            @Override
            public void onGrouped(Map<MsgStorageKey, List<ChatMessage>> groups) {
                // The current user is read once per grouping and decides which messages come from
                // others.
                long me = UserSession.getInstance().getUser().userId;
                for (Map.Entry<MsgStorageKey, List<ChatMessage>> entry : groups.entrySet()) {
                    List<ChatMessage> group = entry.getValue();
                    // The group's last message supplies the conversation's last content, name and
                    // avatar.
                    ChatMessage last = group.get(group.size() - 1);
                    // a one-to-one conversation is named after the other side's nickname
                    listConversation(last, last.uid == last.targetId ? last.nickname : null, last.avatarUrl);
                    ConversationMessage conversation = ConversationMessageDao.findConversation(last.msgType, last.targetId);
                    // messages from others reach the game; those to a conversation that is not open are unread
                    ChatMessage firstUnread = null;
                    int unread = 0;
                    for (ChatMessage message : group) {
                        // Example: a group of three where two come from others and the
                        // conversation isn't open. Both are sent to the game, unread becomes 2,
                        // and firstUnread is the earlier of the two.
                        if (message.uid != me) {
                            NativeNotifier.notifyReceivedMessage(message, conversation != null ? conversation.senderName : null,
                                    conversation != null ? conversation.avatarUrl : null, false);
                        }
                        if (message.uid != me && !entry.getKey().equals(currentStorageKey)) {
                            if (firstUnread == null) firstUnread = message;
                            unread++;
                        }
                    }
                    if (unread > 0) {
                        // The first unread message's index is stored alongside the count.
                        ConversationMessageDao.addUnread(last.msgType, last.targetId, unread, firstUnread.getMessageIndex().getIndexValue());
                    }
                    messageDispatcher.post(MessageType.RECEIVE_NEW_MESSAGE_LIST, group);
                    // The row is re-read after addUnread so the posted row carries the new count.
                    conversation = postConversation(last.msgType, last.targetId);
                    // Only types 1, 4 and 5 without a name trigger a lookup. After a failed lookup
                    // the name stays null, so the next push for that conversation tries again.
                    if (conversation != null && conversation.senderName == null && (last.msgType == 1 || last.msgType == 4 || last.msgType == 5)) {
                        loadConversationName(conversation);
                    }
                }
                // The total is synced once, after every group has been handled.
                syncUnreadCount();
            }
        });
    }

    /** A group (types 1 and 4) or channel (5) listed without a name takes it from its info, as the list's refresh does. */
    private void loadConversationName(final ConversationMessage conversation) {
        // Channel info names its field "name", group info "group_name".
        final boolean channel = conversation.msgType == 5;
        sh.lilith.lilithchat.net.cache.ResponseCallback<JSONObject> callback = new sh.lilith.lilithchat.net.cache.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject info, boolean fromCache, int expiresAt, int code, String message) {
                // A failed or empty answer leaves the row as it was.
                if (code != 0 || info == null) {
                    return;
                }
                ConversationMessageDao.updateSenderName(conversation.msgType, conversation.senderId,
                        info.optString(channel ? "name" : "group_name"));
                // The row is posted again so the list shows the new name.
                postConversation(conversation.msgType, conversation.senderId);
            }
        };
        if (channel) {
            ChatApi.getChannelInfo(conversation.senderId, false, callback);
        } else {
            ChatApi.getGroupBasicInfo(conversation.senderId, false, callback);
        }
    }

    /** Pulls the history older than headMessage from the server and stores it. */
    public void pullChatMessages(MsgStorageKey key, ChatMessage headMessage, final PullChatMessageListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("msg_type", key.msgType);
            body.put("target_id", key.targetId);
            // With no head message, before_msg_id is 0.
            body.put("before_msg_id", headMessage == null ? 0 : headMessage.serverMsgId);
        } catch (JSONException e) {
            return;
        }
        PacketRequester.sendCommonRequest("/whmp/msg.pull", body.toString(), new ResponseCallback() {
            @Override
            public void onResponse(final JSONObject data, int code, final String msg) {
                List<ChatMessage> messages = parseMessages(data.optJSONArray("msg_list"));
                // An error code and an empty history both end with the same empty report.
                if (code != 0 || messages.isEmpty()) {
                    if (listener != null) listener.onChatMessagePullFinished(false, 0, msg, new ArrayList<MsgStorageKey>());
                    return;
                }
                // count covers every parsed message, across all the groups.
                final int count = messages.size();
                storageWriter.groupMessages(messages, new ChatMessageStorageWriter.MessageListCallback() {
                    @Override
                    public void onGrouped(Map<MsgStorageKey, List<ChatMessage>> groups) {
                        if (listener != null) {
                            // An absent has_next reads as false.
                            listener.onChatMessagePullFinished(data.optBoolean("has_next"), count, msg,
                                    new ArrayList<MsgStorageKey>(groups.keySet()));
                        }
                    }
                });
            }
        });
    }

    /** Posts the total of unread messages over the listed conversations and tells the game. */
    public void syncUnreadCount() {
        // The total comes from the DAO over all rows, so it also includes unread counts written by
        // addUnread just before.
        int total = ConversationMessageDao.getTotalUnreadCount();
        messageDispatcher.post(MessageType.SET_MESSAGE_UNREAD_COUNT, total);
        try {
            NativeNotifier.notifyUnreadCount(new JSONObject().put("unread_count", total));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Tells the chat server of an event of the chat (a captcha shown or closed, ...). */
    public void sendImEvent(int eventType, String extra) {
        // This overload only logs the answer.
        sendImEvent(eventType, extra, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, int code, String message) {
                Logger.log("im event answered: %d %s", code, message);
            }
        });
    }

    private static void sendImEvent(int eventType, String extra, ResponseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("event_type", eventType);
            // With org.json, putting a null extra removes the key, so the body then has no extra
            // field.
            body.put("extra", extra);
        } catch (JSONException e) {
            // If the body fails, no request goes out and the callback is never called.
            return;
        }
        PacketRequester.sendCommonRequest("/whmp/im.event", body.toString(), callback);
    }

    /** Hands the captcha's result to the chat server; its answer tells CaptchaManager whether the captcha is passed. */
    public void dispatchCaptchaResult(CaptchaResult result) {
        // A passed captcha is sent as event 1 and any other result as 0, with the captcha token as
        // extra.
        sendImEvent(result.success ? 1 : 0, result.token, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, int code, String message) {
                Logger.log("captcha result answered: %d %s", code, message);
                // Any nonzero code hands CaptchaManager null instead of the answer data.
                CaptchaManager.getInstance().onSubmitResponse(code == 0 ? data : null);
            }
        });
    }
}
