package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.IChatMessageIndex;

/**
 * One entry of the conversation list: the other side (sender), the last message shown, unread and
 * notify-me state, draft and settings. One row per (msg_type, sender_id); a deleted conversation
 * keeps its row with available = 0.
 */
@Table(name = "conversation_message")
public class ConversationMessage extends Model {

    @Column(name = "msg_type", uniqueGroups = "UNX_conversation_message")
    public int msgType;

    @Column(name = "sender_id", uniqueGroups = "UNX_conversation_message")
    public long senderId;

    @Column(name = "sender_name")
    public String senderName;

    @Column(name = "avatar_url")
    public String avatarUrl;

    @Column(name = "uid")
    public long uid;

    @Column(name = "content_type")
    public int contentType;

    @Column(name = "content")
    public String content;

    @Column(name = "timestamp")
    public long timestamp;

    @Column(name = "active_timestamp")
    public long activeTimestamp;

    @Column(name = "is_sticky")
    public boolean isSticky;

    @Column(name = "draft")
    public String draft;

    /** Input state kept with the draft: 0 while the voice button shows, 1 otherwise. */
    @Column(name = "state")
    public int state;

    /** -1 unknown, 0 notify, above 0 muted (not counted in the unread total). */
    @Column(name = "recv_msg_setting")
    public int recvMsgSetting;

    @Column(name = "ext_setting")
    public String extSetting;

    @Column(name = "unread_count")
    public int unreadCount;

    @Column(name = "unread_index")
    public long unreadIndex;

    @Column(name = "notify_me")
    public boolean notifyMe;

    /** -1 means none. */
    @Column(name = "notify_me_msg_index")
    public long notifyMeMsgIndex = -1;

    @Column(name = "notify_me_content")
    public String notifyMeContent;

    @Column(name = "last_msg_id")
    public long lastMsgId;

    @Column(name = "last_read_msg_id")
    public long lastReadMsgId;

    @Column(name = "notify_msg_index_list")
    public String notifyMsgIndexList = "";

    @Column(name = "available")
    public int available = 1;

    /** The unread count adds to the total unless notifications are muted. */
    public boolean isUnreadCounted() {
        return recvMsgSetting <= 0;
    }

    /** The index of the message that mentions the user (notifyMeMsgIndex holds its packed value). */
    public IChatMessageIndex getNotifyMeMessageIndex() {
        return ChatMessageStorageManagerCompat.getInstance().getIndexFactory().indexFromSequence(notifyMeMsgIndex, 1, 0);
    }

    /** The index of the first unread message (unreadIndex holds its packed value). */
    public IChatMessageIndex getUnreadMessageIndex() {
        return ChatMessageStorageManagerCompat.getInstance().getIndexFactory().indexFromSequence(unreadIndex, 1, 0);
    }

    /** One conversation per (msgType, senderId); callers find entries with indexOf. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConversationMessage)) {
            return false;
        }
        ConversationMessage other = (ConversationMessage) obj;
        return msgType == other.msgType && senderId == other.senderId;
    }

    @Override
    public int hashCode() {
        return (int) (msgType ^ senderId);
    }
}
