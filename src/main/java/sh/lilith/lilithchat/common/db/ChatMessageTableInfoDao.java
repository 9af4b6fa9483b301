/*
 * Keeps the bookkeeping rows (ChatMessageTableInfo) that record, for each conversation (message
 * type plus target id) and partition, the partition's table name, creation timestamp and min and
 * max message id. Callers use them to find which partition tables exist: in order, on either side
 * of a given partition, between two partitions, or covering a message id. Unlike the other DAOs
 * here, these methods do not check whether the cache is initialized. Each method catches and
 * prints exceptions, and the query methods then return null.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;

public class ChatMessageTableInfoDao {

  /**
   * The min and max message ids both start at -1, so getTableInfosByMsgId matches this row only
   * for msgId -1 until the ids are filled in.
   */
  public static ChatMessageTableInfo createTableInfo(MsgStorageKey msgStorageKey, long timestamp, int partitionId, String tableName) {
    return saveTableInfo(msgStorageKey, timestamp, partitionId, tableName, -1, -1);
  }

  public static List<ChatMessageTableInfo> getTableInfos(MsgStorageKey msgStorageKey) {
    List<ChatMessageTableInfo> result = null;
    try {
      result = new Select().from(ChatMessageTableInfo.class)
          .where("msg_type=? AND target_id=?", msgStorageKey.msgType, msgStorageKey.targetId)
          .execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * A fresh model is built on each call, so this writes a new row rather than changing a stored
   * one. The object is returned even if save() threw.
   */
  public static ChatMessageTableInfo saveTableInfo(MsgStorageKey msgStorageKey, long timestamp, int partitionId, String tableName, long minMessageId, long maxMessageId) {
    ChatMessageTableInfo tableInfo = null;
    try {
      tableInfo = new ChatMessageTableInfo();
      tableInfo.msgType = msgStorageKey.msgType;
      tableInfo.targetId = msgStorageKey.targetId;
      tableInfo.timestamp = timestamp;
      tableInfo.partitionId = partitionId;
      tableInfo.tableName = tableName;
      tableInfo.minMessageId = minMessageId;
      tableInfo.maxMessageId = maxMessageId;
      tableInfo.save();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tableInfo;
  }

  /**
   * executeSingle yields at most one row, so if a partition has several rows only one comes back;
   * null means none matched or the query failed.
   */
  public static ChatMessageTableInfo getTableInfoByPartition(MsgStorageKey msgStorageKey, int partitionId) {
    ChatMessageTableInfo tableInfo = null;
    try {
      tableInfo = new Select().from(ChatMessageTableInfo.class)
          .where("msg_type=? AND target_id=? AND partition_id=?",
              msgStorageKey.msgType,
              msgStorageKey.targetId,
              partitionId
          )
          .executeSingle();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tableInfo;
  }

  public static List<ChatMessageTableInfo> getTableInfosOrdered(MsgStorageKey storageKey, boolean ascending) {
    List<ChatMessageTableInfo> result = null;
    try {
      result = new Select().from(ChatMessageTableInfo.class)
          .where("msg_type=? AND target_id=?", storageKey.msgType, storageKey.targetId)
          .orderBy(ascending ? "partition_id ASC" : "partition_id DESC")
          .execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * With larger=true this selects partitions strictly below the given one, newest first. With
   * false it selects partitions strictly above it, oldest first. For partition 600 with
   * larger=true the order is 599, 598 and so on, so each list starts next to the given partition.
   */
  public static List<ChatMessageTableInfo> getTableInfosFrom(MsgStorageKey storageKey, int partitionId, boolean larger) {
    List<ChatMessageTableInfo> result = null;
    try {
      result = new Select().from(ChatMessageTableInfo.class)
          .where("msg_type=? AND target_id=? AND partition_id" + (larger ? "<" : ">") + "?",
              storageKey.msgType, storageKey.targetId, partitionId)
          .orderBy(larger ? "partition_id DESC" : "partition_id ASC")
          .execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Both bounds are exclusive: 600 and 603 return partitions 601 and 602 only.
   */
  public static List<ChatMessageTableInfo> getTableInfosBetween(MsgStorageKey storageKey, int partitionBegin, int partitionEnd) {
    List<ChatMessageTableInfo> result = null;
    try {
      result = new Select().from(ChatMessageTableInfo.class)
          .where("msg_type=? AND target_id=? AND partition_id>? AND partition_id<?",
              storageKey.msgType, storageKey.targetId, partitionBegin, partitionEnd)
          .orderBy("partition_id ASC")
          .execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Covers every conversation and applies no ordering.
   */
  public static List<ChatMessageTableInfo> getAllTableInfos() {
    List<ChatMessageTableInfo> result = null;
    try {
      result = new Select().from(ChatMessageTableInfo.class)
          .execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Matches rows whose inclusive range from min_msg_id to max_msg_id contains msgId. If ranges
   * overlap, more than one row can come back.
   */
  public static List<ChatMessageTableInfo> getTableInfosByMsgId(MsgStorageKey storageKey, long msgId) {
    List<ChatMessageTableInfo> result = null;
    try {
      result = new Select()
          .from(ChatMessageTableInfo.class)
          .where("msg_type=? AND target_id=? AND min_msg_id<=? AND max_msg_id>=?",
              storageKey.msgType,
              storageKey.targetId,
              msgId,
              msgId)
          .execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Deletes only the bookkeeping rows for this conversation; the partition tables they name are
   * not dropped here.
   */
  public static void deleteTableInfos(MsgStorageKey msgStorageKey) {
    try {
      new Delete().from(ChatMessageTableInfo.class)
          .where("msg_type=? AND target_id=?", msgStorageKey.msgType, msgStorageKey.targetId)
          .execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
