/*
 * Splits time into fixed partitions of 30 days each (2,592,000,000 ms). It packs a partition id
 * and an index within that partition into one long, and builds the names of per-conversation
 * partition tables from these values.
 */
package sh.lilith.lilithchat.common.db;

import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;

public final class ChatMessageIndexUtil {
  private static final long PARTITION_LENGTH = 3600L * 24 * 30 * 1000;


  public static class MessageIndex {
    public int partitionId;
    public long messageIndex;

    public MessageIndex(int partitionId, long messageIndex) {
      this.partitionId = partitionId;
      this.messageIndex = messageIndex;
    }
  }

  public static int getPartitionId(long timestamp) {
    // Integer division gives the partition: timestamp 5,200,000,000 gives partition 2.
    return (int) (timestamp / PARTITION_LENGTH);
  }

  public static long getPartitionStartTime(int partitionId) {
    // Multiplying by the long constant keeps the product in long range: partition 2 starts at
    // 5,184,000,000.
    return partitionId * PARTITION_LENGTH;
  }

  public static MessageIndex unpackIndex(long index) {
    // The inverse of packIndex: packing partition 3 with index 7 gives 12,884,901,895, and
    // unpacking that returns 3 and 7.
    return new MessageIndex((int) (index >>> 32), index & 0xFFFFFFFFL);
  }

  public static MessageIndex toMessageIndex(IChatMessageIndex index) {
    return unpackIndex(index.getIndex());
  }

  // Upper 32 bits hold the partition id, lower 32 bits the index within the partition.
  public static long packIndex(MessageIndex index) {
    // The mask keeps a messageIndex wider than 32 bits from spilling into the partition bits.
    return (((long) index.partitionId) << 32) | (index.messageIndex & 0xFFFFFFFFL);
  }

  public static String getTableName(MsgStorageKey storageKey, long partitionId) {
    // For example, msgType 1, targetId 42 and partition 600 give "chat_msg_internal_1_42_600".
    return "chat_msg_internal_" +
        storageKey.msgType + "_" +
        storageKey.targetId + "_" +
        partitionId;
  }

  public static String getIndexTableName(String tableName) {
    return "IDX_chat_msg_internal_" +
        tableName;
  }
}
