/*
 * Pulls the signed-in user's conversation list and profile from the server into the local
 * conversation store and user session, and serves the stored conversations back to the game.
 * fetchChatList turns each server list entry into a saved sender record, then deletes local
 * conversations the server no longer lists and resets duplicated ones before posting a list
 * refresh. fetchUserInfo applies any cached profile at once, then asks the server; on success it
 * applies the fresh data through updateUserInfo on a background thread, and on failure it
 * schedules another attempt two minutes later. fetchChatMessages reads the stored conversations
 * and hands them to the native side under the caller's callback id.
 */
package sh.lilith.lilithchat.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.common.db.ConversationHelper;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.HttpCacheManager;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.diagnose.AppCacheStore;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.uiconfig.ChatUiConfigManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.BubbleConfig;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.GuildInfo;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.react.common.ChatListErrorEmitter;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Class containing methods to sync user data from the server
 *
 */
public class UserDataSync {

    /**
     * Builds a conversation entry from one server list item and saves or updates its sender record
     * at once, so each item is written before fetchChatList does any pruning. A missing id, name
     * or avatar falls back to the optLong/optString defaults (0 and the empty string).
     * activeTimestamp is the local time of this sync, not a server value.
     */
    private static ConversationMessage createConversation(int msgType, JSONObject jsonObject) {
        ConversationMessage conversationMessage = new ConversationMessage();
        conversationMessage.msgType = msgType;
        conversationMessage.senderId = jsonObject.optLong("id");
        conversationMessage.senderName = jsonObject.optString("name");
        conversationMessage.avatarUrl = jsonObject.optString("avatar");
        conversationMessage.activeTimestamp = System.currentTimeMillis();
        ConversationMessageDao.saveOrUpdateSender(conversationMessage);
        return conversationMessage;
    }

    /**
     * Fetch the conversation list for the app user with the specified ID int the server.
     *
     * @param userId ID of the app user
     */
    public static void fetchChatList(long userId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A non-zero mainCode or a missing body reports error 3000 with mainCode as the sub code,
        // then stops without touching the store or posting a refresh. Otherwise the parsing and
        // database work runs on BackgroundExecutor rather than in the response callback.
        PacketRequester.sendCommonRequest("/whmp/user.getChatList", obj.toString(), new ResponseCallback() {
            @Override
            public void onResponse(final JSONObject response, final int mainCode, final String errorDesc) {
                if (mainCode != 0 || response == null) {
                    ChatListErrorEmitter.getInstance().sendErrCodeWithSubCode(3000, mainCode);
                } else {
                    BackgroundExecutor.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                            // Collects the server's view of every conversation and tags each entry
                            // by its source list: user_list as type 2, group_list as 1, room_list
                            // as 4, bot_list as 6. A missing array is skipped, so a response with
                            // none of the four keys leaves this list empty.
                            List<ConversationMessage> list = new ArrayList<>();
                            JSONArray users = response.optJSONArray("user_list");
                            if (users != null) {
                                for (int i = 0; i < users.length(); i++) {
                                    list.add(createConversation(2, users.optJSONObject(i)));
                                }
                            }
                            JSONArray groups = response.optJSONArray("group_list");
                            if (groups != null) {
                                for (int i = 0; i < groups.length(); i++) {
                                    list.add(createConversation(1, groups.optJSONObject(i)));
                                }
                            }
                            JSONArray rooms = response.optJSONArray("room_list");
                            if (rooms != null) {
                                for (int i = 0; i < rooms.length(); i++) {
                                    list.add(createConversation(4, rooms.optJSONObject(i)));
                                }
                            }
                            JSONArray bots = response.optJSONArray("bot_list");
                            if (bots != null) {
                                for (int i = 0; i < bots.length(); i++) {
                                    list.add(createConversation(6, bots.optJSONObject(i)));
                                }
                            }
                            List<ConversationMessage> messages;
                            // An empty server list is reported as error 3001 and deletes nothing,
                            // so stored conversations stay untouched. Its sub code is mainCode,
                            // which is 0 on this path.
                            if (list.size() > 0) {
                                messages = ConversationMessageDao.loadAvailableMessages();
                                List<ConversationMessage> droppedMessages = new ArrayList<>();
                                List<ConversationMessage> duplicateMessages = new ArrayList<>();
                                List<ConversationMessage> duplicateFilter = new ArrayList<>();
                                // One loop makes two checks, both keyed by msgType plus senderId
                                // through containsSameConversation. Types 1 and 4 that the server
                                // did not list are marked for deletion; types 2 and 6 are kept
                                // even when absent. Any entry whose key already appeared earlier
                                // in the local list is marked as a duplicate. Example: local
                                // (1,5),(2,7),(1,5),(4,9) against server (1,5),(2,7) drops (4,9)
                                // and resets the second (1,5).
                                for (ConversationMessage message : messages) {
                                    if ((message.msgType == 1 || message.msgType == 4) && !containsSameConversation(message, list)) {
                                        droppedMessages.add(message);
                                    }
                                    if (!containsSameConversation(message, duplicateFilter)) {
                                        duplicateFilter.add(message);
                                    } else {
                                        duplicateMessages.add(message);
                                    }
                                }
                                // Deletions and resets run only after the scan has finished, so
                                // the messages list is not changed while it is being iterated.
                                for (ConversationMessage message : droppedMessages) {
                                    ConversationHelper.deleteConversationMessage(message);
                                }
                                for (ConversationMessage message : duplicateMessages) {
                                    ConversationMessageDao.resetConversation(message);
                                }
                            } else {
                                ChatListErrorEmitter.getInstance().sendErrCodeWithSubCode(3001, mainCode);
                            }
                            // Posted on both the pruned path and the empty-list path, so the
                            // conversation list view reloads either way.
                            MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Update the user info for the app user based on the passed JSONObject containing info
     * for the app user
     *
     * @param jsonObject JSONObject containing the user info to update the app user with
     */
    public static void updateUserInfo(JSONObject jsonObject) {
        // Changes the session's user object in place. Plain fields missing from jsonObject are
        // overwritten with the optString/optInt defaults (empty string, 0) rather than kept.
        // bubble_configs, guild and sub_title_list replace the stored value only when present.
        UserInfo2 user = UserSession.getInstance().getUser();
        user.nickname = jsonObject.optString("nickname");
        user.avatarUrl = jsonObject.optString("avatar_url");
        // The server value is in seconds; multiplying by 1000 stores milliseconds. When the key is
        // missing, the current time in seconds is used instead. Example: 1234 becomes 1234000.
        user.lastFetchTime = jsonObject.optLong("last_fetch_time", System.currentTimeMillis() / 1000) * 1000;
        JSONObject bubbleConfigSet = jsonObject.optJSONObject("bubble_configs");
        if (bubbleConfigSet != null) {
            BubbleConfig bubbleConfig = new BubbleConfig();
            bubbleConfig.leftNormal = BubbleConfig.parse(bubbleConfigSet.optJSONObject("left_normal"));
            bubbleConfig.leftPressed = BubbleConfig.parse(bubbleConfigSet.optJSONObject("left_pressed"));
            bubbleConfig.rightNormal = BubbleConfig.parse(bubbleConfigSet.optJSONObject("right_normal"));
            bubbleConfig.rightPressed = BubbleConfig.parse(bubbleConfigSet.optJSONObject("right_pressed"));
            UserSession.getInstance().getUser().bubbleConfig = bubbleConfig;
        }
        user.vipLevel = jsonObject.optInt("vip_level");
        JSONObject guildJSONObject = jsonObject.optJSONObject("guild");
        if (guildJSONObject != null) {
            user.guild = new GuildInfo(guildJSONObject);
        }
        user.avatarFrameUrl = jsonObject.optString("avatar_frame_url");
        JSONObject kingdom = jsonObject.optJSONObject("kingdom");
        if (kingdom != null) {
            String avatarUrl = kingdom.optString("avatar_url");
            if (avatarUrl != null) {
                user.kingdomAvatarUrl = avatarUrl;
            }
        }
        JSONArray subTitleList = jsonObject.optJSONArray("sub_title_list");
        if (subTitleList != null) {
            user.subTitleList = subTitleList.toString();
        }
        // The local avatar path needs an app context; without one, the previous localAvatarPath
        // stays.
        Context context = LilithChatInternal.getContext();
        if (context != null) {
            user.localAvatarPath = AppCacheStore.resolveAvatarPath(context, user.userId);
        }
        // Listeners receive the same changed user object, after every field has been set.
        MessageDispatcher.getInstance().post(Message2.MessageType.UPDATE_USER_INFO, user);
    }


    /**
     * Fetch the basic info for the app user with the specified ID and then update its data in the app.
     *
     * @param userId ID of the app user
     */
    public static void fetchUserInfo(long userId) {
        // The cached profile is applied first, synchronously on the caller's thread, so the
        // session has data before the network answers; the fresh response later overwrites it.
        JSONObject cachedUserInfo = HttpCacheManager.getCache().requestSync(ChatApi.userBasicInfo, userId);
        if (cachedUserInfo != null) {
            updateUserInfo(cachedUserInfo);
        }
        //fetch fresh data from server
        ChatApi.groupMemberInfo(userId, true, true, new sh.lilith.lilithchat.net.cache.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(final JSONObject data, boolean isCache, int buildNo, final int mainCode, final String errorDesc) {
                if (mainCode != 0 || data == null) {
                    BackgroundExecutor.executeDelayed(120000L,
                            new Runnable() {
                                @Override
                                public void run() {
                                    UserInfo2 currentUser = UserSession.getInstance().getUser();
                                    if (currentUser != null) {
                                        long id = currentUser.userId;
                                        if (id > 0) {
                                            fetchUserInfo(id);
                                        }
                                    }
                                }
                            }
                    );
                    return;
                }
                // Successful data is applied off the callback thread through BackgroundExecutor.
                BackgroundExecutor.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateUserInfo(data);
                            }
                        }
                );


            }
        });
        // UI config is reloaded right after the request is sent, without waiting for the response.
        ChatUiConfigManager.getInstance().reload();
    }

    /**
     * The game's request (through JS) for the chats' latest messages: each listed conversation's
     * last message goes back to the game under the request's callback id.
     */
    public static void fetchChatMessages(final long callbackId) {
        // Reads the store on a background thread and replies through NativeNotifier with one JSON
        // object per stored conversation, in the order loadAvailableMessages returns them. An
        // empty store sends an empty array.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray list = new JSONArray();
                for (ConversationMessage conversation : ConversationMessageDao.loadAvailableMessages()) {
                    JSONObject message = new JSONObject();
                    try {
                        message.put("msg_type", conversation.msgType);
                        message.put("id", conversation.senderId);
                        message.put("name", conversation.senderName);
                        message.put("avatar_url", conversation.avatarUrl);
                        message.put("content_type", conversation.contentType);
                        message.put("content", conversation.content);
                        message.put("timestamp", conversation.timestamp);
                        message.put("unread_count", conversation.unreadCount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If a put throws, the partly filled object is still added to the list.
                    list.put(message);
                }
                NativeNotifier.notifyCallbackList(callbackId, list);
            }
        });
    }

    /**
     * A linear scan that matches on msgType and senderId only; names and avatars are ignored.
     * fetchChatList calls it once per local message against each list, so its cost grows with the
     * product of the list sizes.
     */
    private static boolean containsSameConversation(ConversationMessage conversationMessage, List<ConversationMessage> conversationMessages) {
        for (ConversationMessage item : conversationMessages) {
            if (item.msgType == conversationMessage.msgType && item.senderId == conversationMessage.senderId) {
                return true;
            }
        }
        return false;
    }
}
