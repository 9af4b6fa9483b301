/*
 * Joins the readable and writer storage contracts into one type, implemented by
 * ChatMessageStorageManager.
 */
package sh.lilith.lilithchat.im.storage;

public interface ChatMessageStorage extends IChatMessageStorageReadable, ChatMessageStorageWriter {
}
