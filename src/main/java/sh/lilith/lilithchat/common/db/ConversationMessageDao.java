package sh.lilith.lilithchat.common.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.pojo.ConversationMessage;

/**
 * Reads and writes the conversation list, one row per (msg_type, sender_id). Every method returns
 * null, 0 or an empty list, or does nothing, while the ActiveAndroid cache is not initialized.
 */
public class ConversationMessageDao {

  private static final String KEY = "msg_type=? AND sender_id=?";

  public static ConversationMessage findConversation(int msgType, long targetId) {
    if (!Cache.isInitialized()) return null;
    return new Select().from(ConversationMessage.class).where(KEY, msgType, targetId).executeSingle();
  }

  /** The conversations not deleted, sticky ones first, then the newest first. Never null. */
  public static List<ConversationMessage> loadAvailableMessages() {
    if (!Cache.isInitialized()) return new ArrayList<>();
    return new Select().from(ConversationMessage.class)
        .where("available=?", 1)
        .orderBy("is_sticky DESC, timestamp DESC")
        .execute();
  }

  /** Sum of the unread counts of the available, not muted conversations. */
  public static int getTotalUnreadCount() {
    if (!Cache.isInitialized()) return 0;
    Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
        "SELECT SUM(unread_count) FROM conversation_message WHERE available=? AND recv_msg_setting<=?",
        new String[]{"1", "0"});
    try {
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    } finally {
      cursor.close();
    }
  }

  private static void update(int msgType, long targetId, String set, Object... args) {
    if (!Cache.isInitialized()) return;
    new Update(ConversationMessage.class).set(set, args).where(KEY, msgType, targetId).execute();
  }

  public static void updateStateAndDraft(int msgType, long targetId, int state, String draft) {
    update(msgType, targetId, "state=?, draft=?", state, draft);
  }

  public static void updateRecvSetting(int msgType, long targetId, boolean muted) {
    update(msgType, targetId, "recv_msg_setting=?", muted ? 1 : 0);
  }

  public static void updateStickyByKey(int msgType, long targetId, boolean sticky) {
    update(msgType, targetId, "is_sticky=?", sticky);
  }

  /** Clears the shown last message and the unread state (the chat history was cleared). */
  public static void clearContent(int msgType, long targetId) {
    update(msgType, targetId, "content=?, unread_count=?, notify_me=?, notify_me_msg_index=?", "", 0, false, -1);
  }

  public static void updateSenderName(int msgType, long targetId, String senderName) {
    update(msgType, targetId, "sender_name=?", senderName);
  }

  public static void updateAvatarUrl(int msgType, long targetId, String avatarUrl) {
    update(msgType, targetId, "avatar_url=?", avatarUrl);
  }

  public static void updateSenderAndAvatar(int msgType, long targetId, String senderName, String avatarUrl) {
    update(msgType, targetId, "sender_name=?, avatar_url=?", senderName, avatarUrl);
  }

  public static void updateTimestamp(int msgType, long targetId, long timestamp) {
    update(msgType, targetId, "timestamp=?", timestamp);
  }

  /** The conversation's last message as the list shows it: its content type, content and time. */
  public static void updateLastMessage(int msgType, long targetId, int contentType, String content, long timestamp) {
    update(msgType, targetId, "content_type=?, content=?, timestamp=?", contentType, content, timestamp);
  }

  public static void updateSticky(ConversationMessage conversation) {
    update(conversation.msgType, conversation.senderId, "is_sticky=?, timestamp=?",
        conversation.isSticky, conversation.timestamp);
  }

  /** Adds count unread messages; firstIndex (packed) becomes the first unread one when none was unread. */
  public static void addUnread(int msgType, long targetId, int count, long firstIndex) {
    update(msgType, targetId, "unread_index=CASE WHEN unread_count=0 THEN ? ELSE unread_index END, unread_count=unread_count+?",
        firstIndex, count);
  }

  public static void clearUnreadForMessage(ConversationMessage conversation) {
    update(conversation.msgType, conversation.senderId, "unread_count=?, notify_me=?, notify_me_msg_index=?",
        0, false, -1);
  }

  /** Deletes the conversation from the list; its row stays with available = 0 and no content. */
  public static void resetConversation(ConversationMessage conversation) {
    update(conversation.msgType, conversation.senderId,
        "available=?, content=?, draft=?, unread_count=?, notify_me=?, notify_me_msg_index=?, is_sticky=?",
        0, "", "", 0, false, -1, false);
  }

  /** Adds the conversation unless it is listed; a deleted one comes back with the given fields. */
  public static void insertIfAbsent(ConversationMessage conversation) {
    if (!Cache.isInitialized()) return;
    ConversationMessage stored = findConversation(conversation.msgType, conversation.senderId);
    if (stored == null) {
      conversation.available = 1;
      conversation.save();
    } else if (stored.available == 0) {
      update(conversation.msgType, conversation.senderId,
          "available=?, sender_name=?, avatar_url=?, content_type=?, content=?, timestamp=?, recv_msg_setting=?",
          1, conversation.senderName, conversation.avatarUrl, conversation.contentType, conversation.content,
          conversation.timestamp, conversation.recvMsgSetting);
    }
  }

  /** Stores the sender's name, avatar and active time, adding the conversation when it is new. */
  public static void saveOrUpdateSender(ConversationMessage conversation) {
    if (!Cache.isInitialized()) return;
    if (findConversation(conversation.msgType, conversation.senderId) == null) {
      conversation.available = 1;
      conversation.save();
    } else {
      update(conversation.msgType, conversation.senderId, "sender_name=?, avatar_url=?, active_timestamp=?",
          conversation.senderName, conversation.avatarUrl, conversation.activeTimestamp);
    }
  }
}
