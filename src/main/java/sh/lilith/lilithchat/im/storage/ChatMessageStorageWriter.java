package sh.lilith.lilithchat.im.storage;

import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.pojo.ChatMessage;

public interface ChatMessageStorageWriter extends StorageRootListener {
    
    /**
     * On insert, this runs with the assigned index before the message is written.
     */
    public interface MessageCallback {
        public void onMessage(ChatMessage chatMessage);
    }
    
    /**
     * Lists keep the input order within each key.
     */
    public interface MessageListCallback {
        public void onGrouped(Map<MsgStorageKey, List<ChatMessage>> groups);
    }
    
    /**
     * The manager deletes only the stored extras for the key.
     */
    public void clearMessages(MsgStorageKey key);

    /**
     * Update message flags only.
     */
    public void markMessageUpdated(ChatMessage message);

    /**
     * Close the message storage of the specified key.
     */
    public void closeStorage(MsgStorageKey key);

    /**
     * Update all flags of specified message. This method will only alter flags of
     * the message. Any message properties including content and content type
     * will be ignored and remain their original state.
     */
    public void updateMessageFlags(ChatMessage chatMessage);

    /**
     * Save message extra, along with update time.
     */
    public void saveMessageExtra(MsgStorageKey key, IChatMessageIndex index, String extraJson, long updateTime);

    /**
     * Update the whole message. This method will replace the existing message
     * of the same index with the new one provided.
     */
    public void updateMessage(ChatMessage message, MessageCallback callback);

    /**
     * Insert one message into the storage.
     */
    public void insertMessage(ChatMessage chatMessage, MessageCallback callback);
    
    /**
     * Insert the messages one by one and report them grouped by storage key.
     */
    public void groupMessages(List<ChatMessage> messages, MessageListCallback callback);
}
