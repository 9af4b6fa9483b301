package sh.lilith.lilithchat.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.react.ReactMappable;
import sh.lilith.lilithchat.react.util.RNMapFactory;

/**
 * One chat message. Its flags (the low 32 bits are stored in the message index file) hold the
 * content type (bits 0-7), the state (bits 8-11: 256 sending, 512 sent, 768 failed, 1024 unread
 * voice, 1536 voice error), the owner bit (sent by the user) and whether content and ext content
 * are stored.
 */
public class ChatMessage implements Parcelable, Cloneable, ReactMappable, Comparable<ChatMessage> {
    private static final long CONTENT_TYPE_MASK = 0xFF;
    private static final long STATE_MASK = 0xF00;
    private static final long FLAG_OWNER = 0x1000;
    private static final long FLAG_HAS_CONTENT = 0x2000;
    private static final long FLAG_HAS_EXT_CONTENT = 0x4000;
    /** Content types 1 to 11 have a chat row (1/4 text, 2 voice, 3 image, 5 notice, ...). */
    private static final int MAX_CONTENT_TYPE = 11;

    public long timestamp;
    public long uid;
    public String nickname;
    public String title;
    public String content;
    public JSONObject extContent;
    public String extJson;
    public int msgType;
    public long targetId;
    /** The signed-in user whose storage holds the message. */
    public long curUID;
    public long serverMsgId;
    public String avatarUrl;
    public boolean showOrigin;
    /** Cached view data of a row (for example the built text spans). */
    public transient Object tag;
    private long flags;
    /** Where the message stands in its conversation's storage; the one before an insert is kept. */
    private IChatMessageIndex messageIndex;
    private IChatMessageIndex tmpMessageIndex;

    public ChatMessage() {
    }

    /** A message the user sends to the conversation of key: owner set, state sending. */
    public static ChatMessage makeSentChatMessage(MsgStorageKey key, long uid, int contentType, String content, JSONObject extContent) {
        ChatMessage message = new ChatMessage();
        message.msgType = key.msgType;
        message.targetId = key.targetId;
        message.uid = uid;
        message.curUID = uid;
        message.timestamp = System.currentTimeMillis();
        message.content = content;
        message.extContent = extContent;
        message.flags = (contentType & CONTENT_TYPE_MASK) | FLAG_OWNER | 256;
        return message;
    }

    /** The id of the conversation the message belongs to. */
    public static long getChannelIdForMessage(ChatMessage message) {
        return message.targetId;
    }

    /** Pads content with spaces to at least size UTF-8 bytes, so it can later be rewritten in place. */
    public static void addPaddingsToMessageContent(ChatMessage message, int size) {
        if (message.content == null) {
            message.content = "";
        }
        int length = message.content.getBytes(StandardCharsets.UTF_8).length;
        if (length < size) {
            StringBuilder padded = new StringBuilder(message.content);
            for (int i = length; i < size; i++) padded.append(' ');
            message.content = padded.toString();
        }
    }

    public static void removePaddingsFromMessageContent(ChatMessage message) {
        if (message.content != null) {
            int end = message.content.length();
            while (end > 0 && message.content.charAt(end - 1) == ' ') end--;
            message.content = message.content.substring(0, end);
        }
    }

    /** The stored flags, with the content bits following the fields. */
    public long getFlags() {
        long f = flags & ~(FLAG_HAS_CONTENT | FLAG_HAS_EXT_CONTENT);
        if (content != null) f |= FLAG_HAS_CONTENT;
        if (extContent != null) f |= FLAG_HAS_EXT_CONTENT;
        return f;
    }

    /** Set before a stored message is decoded: its content bits tell which parts are stored. */
    public void setFlags(long flags) {
        this.flags = flags;
    }

    public boolean hasContent() {
        return content != null || (flags & FLAG_HAS_CONTENT) != 0;
    }

    public boolean hasExtContent() {
        return extContent != null || (flags & FLAG_HAS_EXT_CONTENT) != 0;
    }

    public int getMessageContentType() {
        return (int) (flags & CONTENT_TYPE_MASK);
    }

    public boolean isMessageContentTypeValid() {
        int type = getMessageContentType();
        return type >= 1 && type <= MAX_CONTENT_TYPE;
    }

    /** True when the signed-in user sent the message. */
    public boolean getOwnerFlag() {
        return (flags & FLAG_OWNER) != 0;
    }

    public int getMessageState() {
        return (int) (flags & STATE_MASK);
    }

    public void setMessageState(int state) {
        flags = (flags & ~STATE_MASK) | (state & STATE_MASK);
    }

    /** The sender's name, from the ext content when the message carries none of its own. */
    public String getNickname() {
        if (TextUtils.isEmpty(nickname) && extContent != null) {
            return extContent.optString("chat_ext_user_nickname", nickname);
        }
        return nickname;
    }

    /** The sender's avatar, from the ext content when the message carries none of its own. */
    public String getAvatarUrl() {
        if (TextUtils.isEmpty(avatarUrl) && extContent != null) {
            return extContent.optString("chat_ext_user_avatar", avatarUrl);
        }
        return avatarUrl;
    }

    @Override
    public ChatMessage clone() {
        try {
            ChatMessage copy = (ChatMessage) super.clone();
            if (extContent != null) {
                copy.extContent = new JSONObject(extContent.toString());
            }
            return copy;
        } catch (CloneNotSupportedException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelFlags) {
        dest.writeLong(timestamp);
        dest.writeLong(uid);
        dest.writeString(nickname);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(extContent == null ? null : extContent.toString());
        dest.writeString(extJson);
        dest.writeInt(msgType);
        dest.writeLong(targetId);
        dest.writeLong(curUID);
        dest.writeLong(serverMsgId);
        dest.writeString(avatarUrl);
        dest.writeInt(showOrigin ? 1 : 0);
        dest.writeLong(flags);
        dest.writeParcelable(messageIndex, parcelFlags);
    }

    protected ChatMessage(Parcel in) {
        timestamp = in.readLong();
        uid = in.readLong();
        nickname = in.readString();
        title = in.readString();
        content = in.readString();
        String ext = in.readString();
        try {
            extContent = ext == null ? null : new JSONObject(ext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        extJson = in.readString();
        msgType = in.readInt();
        targetId = in.readLong();
        curUID = in.readLong();
        serverMsgId = in.readLong();
        avatarUrl = in.readString();
        showOrigin = in.readInt() != 0;
        flags = in.readLong();
        messageIndex = in.readParcelable(ChatMessage.class.getClassLoader());
    }

    public IChatMessageIndex getMessageIndex() {
        return messageIndex;
    }

    public void setMessageIndex(IChatMessageIndex index) {
        messageIndex = index;
    }

    public void setTmpMessageIndex(IChatMessageIndex index) {
        tmpMessageIndex = index;
    }

    /** True when the index is a head anchor (the start side of the stored messages). */
    public boolean isPositionHead() {
        return messageIndex != null
                && (messageIndex.getFlag() & IChatMessageIndex.FLAG_IS_HEAD) == IChatMessageIndex.FLAG_IS_HEAD;
    }

    /** True when the index is a tail anchor: neither specified nor head. */
    public boolean isPositionTail() {
        return messageIndex != null && messageIndex.getFlag() == IChatMessageIndex.COMBINED_FLAG_TAIL;
    }

    /** A head anchor with no positive offset stands at the very first stored message. */
    public boolean reachesHead() {
        return isPositionHead() && messageIndex.getOffset() <= 0;
    }

    /**
     * Orders by message index (-1 before, 1 after); messages whose indices can't be ordered
     * against each other are ordered by time.
     */
    @Override
    public int compareTo(ChatMessage other) {
        if (other == null) return 1;
        if (messageIndex != null && other.messageIndex != null) {
            int order = messageIndex.compareTo(other.messageIndex);
            if (order != Integer.MAX_VALUE) return Integer.signum(order);
        }
        return Long.compare(timestamp, other.timestamp);
    }

    /** Fills the message from the map JS handed over (the keys toWritableMap writes). */
    public void build(ReadableMap map) {
        timestamp = (long) RNMapFactory.getDouble(map, "timestamp");
        uid = (long) RNMapFactory.getDouble(map, "uid");
        msgType = RNMapFactory.getInt(map, "msgType");
        targetId = (long) RNMapFactory.getDouble(map, "targetId");
        flags = (long) RNMapFactory.getDouble(map, "flags");
        if (map.hasKey("nickname") && !map.isNull("nickname")) nickname = map.getString("nickname");
        if (map.hasKey("content") && !map.isNull("content")) content = map.getString("content");
        messageIndex = ChatMessageStorageManagerCompat.getInstance().getIndexFactory().indexFromMap(RNMapFactory.getMap(map, "messageIndex"));
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = RNMapFactory.createMap();
        map.putDouble("timestamp", timestamp);
        map.putDouble("uid", uid);
        map.putInt("msgType", msgType);
        map.putDouble("targetId", targetId);
        map.putDouble("flags", getFlags());
        map.putString("nickname", nickname);
        map.putString("content", content);
        if (messageIndex != null) map.putMap("messageIndex", messageIndex.toWritableMap());
        return map;
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
