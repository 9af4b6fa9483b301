/*
 * Supplies the range and index factories the storage classes build positions with.
 */
package sh.lilith.lilithchat.im.storage;

public interface MessageStorageContext {
    ChatMessageRangeFactory getRangeFactory();
    ChatMessageIndexFactory getIndexFactory();
}
