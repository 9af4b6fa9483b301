/*
 * Keeps a conversation's chat messages in SQLite tables, one per time partition, and answers page
 * queries over them. Inserts, updates, grouping, counting, table drops and the three queries run
 * as Runnables posted to one ActionQueueThread, and their callbacks fire on that thread.
 * clearMessages and saveMessageExtra instead run on the caller's thread. Each read first loads the
 * whole conversation into a list through loadAll, then resolves the request to list positions and
 * hands a slice to page. Per-message extras live in a separate ChatMessageExt table and are joined
 * in by the full packed index.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.common.db.ChatMessageExtDao;
import sh.lilith.lilithchat.common.db.ChatMessageIndexUtil;
import sh.lilith.lilithchat.common.db.ChatMessageTableInfoDao;
import sh.lilith.lilithchat.core.thread.ActionQueueThread;
import sh.lilith.lilithchat.im.CountCallback;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ChatMessageExt;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;

/**
 * The message store of protocol version 1: the user's database, one table per conversation and
 * 30-day partition (registered in ChatMessageTableInfo). A message's index is of type 2: the
 * partition id in the high 32 bits, the row within the partition in the low ones. Reads see the
 * conversation's partitions in order as one sequence of positions.
 */
public class ChatMessageDbStorageManager implements ChatMessageStorage {
    /**
     * loadAll reads these columns by position (0 = msg_index through 8 = ext_content), so
     * reordering this list breaks every cursor.getX(n) there.
     */
    private static final String COLUMNS = "msg_index, server_msg_id, timestamp, uid, nickname, title, flags, content, ext_content";

    /**
     * Supplies the index factory that indexOf uses to build the index objects set on messages.
     */
    private final MessageStorageContext factory;
    /**
     * Started in the constructor, so work posted right after construction already has a thread to
     * run on.
     */
    private final ActionQueueThread queue = new ActionQueueThread("ChatMessageDbStorageManager");
    /**
     * Copied into each loaded message as curUID; it is written on the caller's thread and read on
     * the queue thread.
     */
    private long userId;

    public ChatMessageDbStorageManager(MessageStorageContext factory) {
        this.factory = factory;
        queue.start();
    }

    /**
     * Nothing is opened here and the context is not used.
     */
    @Override
    public void setStorageRoot(Context context, long userId) {
        // The per-user database is opened at login (DatabaseMigrator); the user only names it.
        this.userId = userId;
    }

    /**
     * Each call asks ActiveAndroid for its current database, so nothing here caches a connection
     * across logins.
     */
    private static SQLiteDatabase db() {
        return ActiveAndroid.getDatabase();
    }

    /**
     * Also creates the table and its server_msg_id index if they are missing. Every read and write
     * path can therefore name a partition that has never been written; the cost is two DDL
     * statements per call.
     */
    private static String tableOf(MsgStorageKey key, int partitionId) {
        String table = ChatMessageIndexUtil.getTableName(key, partitionId);
        db().execSQL("CREATE TABLE IF NOT EXISTS " + table + " (msg_index INTEGER PRIMARY KEY, server_msg_id INTEGER,"
                + " timestamp INTEGER, uid INTEGER, nickname TEXT, title TEXT, flags INTEGER, content TEXT, ext_content TEXT)");
        db().execSQL("CREATE INDEX IF NOT EXISTS " + ChatMessageIndexUtil.getIndexTableName(table) + " ON " + table + " (server_msg_id)");
        return table;
    }

    /**
     * The packed value comes from the partition and the row, with offset 0 and the specified flag
     * set. It is the same value that extras are keyed by and that positionOf compares.
     */
    private IChatMessageIndex indexOf(int partitionId, long row) {
        long packed = ChatMessageIndexUtil.packIndex(new ChatMessageIndexUtil.MessageIndex(partitionId, row));
        return factory.getIndexFactory().indexFromPositionAndValue(2, packed, IChatMessageIndex.FLAG_IS_SPECIFIED, 0);
    }

    /** Every stored message of the conversation, oldest partition first, with the extras saved under its index. */
    private List<ChatMessage> loadAll(MsgStorageKey key) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        // A null list yields an empty result, so every query sees zero messages.
        List<ChatMessageTableInfo> infos = ChatMessageTableInfoDao.getTableInfosOrdered(key, true);
        if (infos == null) return messages;
        // Keyed by the whole index: rows of different partitions share their low bits.
        Map<Long, String> extras = new HashMap<Long, String>();
        // One query loads the whole conversation's extras; if two rows share an index, the later
        // one overwrites the earlier in the map.
        for (ChatMessageExt ext : new Select().from(ChatMessageExt.class).where("msg_type=? AND target_id=?", key.msgType, key.targetId).<ChatMessageExt>execute()) {
            extras.put(ext.msgIndex, ext.extJson);
        }
        for (ChatMessageTableInfo info : infos) {
            // Rows come in msg_index order within each partition, and partitions come in
            // table-info order. A message's position in the returned list is the position that
            // queryRange, queryAround and queryByTime work with.
            Cursor cursor = db().rawQuery("SELECT " + COLUMNS + " FROM " + tableOf(key, info.partitionId) + " ORDER BY msg_index", null);
            try {
                while (cursor.moveToNext()) {
                    ChatMessage message = new ChatMessage();
                    message.setFlags(cursor.getLong(6));
                    message.msgType = key.msgType;
                    message.targetId = key.targetId;
                    message.curUID = userId;
                    message.serverMsgId = cursor.getLong(1);
                    message.timestamp = cursor.getLong(2);
                    message.uid = cursor.getLong(3);
                    message.nickname = cursor.getString(4);
                    message.title = cursor.getString(5);
                    message.content = cursor.getString(7);
                    // A NULL column leaves extContent unset. Malformed JSON is only logged, and
                    // the message still loads without it.
                    if (!cursor.isNull(8)) {
                        try {
                            message.extContent = new JSONObject(cursor.getString(8));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The index is rebuilt from partition and row, so the lookup below matches the
                    // value saveMessageExtra stored through index.getIndex().
                    message.setMessageIndex(indexOf(info.partitionId, cursor.getLong(0)));
                    String extra = extras.get(message.getMessageIndex().getIndex());
                    if (extra != null) message.extJson = extra;
                    messages.add(message);
                }
            } finally {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * msg_index is left out so that updateNow never changes a row's key; insertNow adds it itself.
     */
    private static ContentValues valuesOf(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("server_msg_id", message.serverMsgId);
        values.put("timestamp", message.timestamp);
        values.put("uid", message.uid);
        values.put("nickname", message.nickname);
        values.put("title", message.title);
        values.put("flags", message.getFlags());
        values.put("content", message.content);
        // A null extContent is stored as SQL NULL, which loadAll's isNull check turns back into no
        // extContent.
        values.put("ext_content", message.extContent == null ? null : message.extContent.toString());
        return values;
    }

    private void insertNow(ChatMessage message) {
        MsgStorageKey key = MsgStorageKey.create(message.msgType, message.targetId);
        // The partition follows the message's own timestamp, so an old message lands in the older
        // partition that timestamp maps to.
        int partitionId = ChatMessageIndexUtil.getPartitionId(message.timestamp);
        // Registers the partition on first use; loadAll and closeStorage only see partitions that
        // have a table-info row.
        if (ChatMessageTableInfoDao.getTableInfoByPartition(key, partitionId) == null) {
            ChatMessageTableInfoDao.createTableInfo(key, message.timestamp, partitionId, ChatMessageIndexUtil.getTableName(key, partitionId));
        }
        String table = tableOf(key, partitionId);
        // The new row number is the current row count: a table holding 4 rows gives the next
        // message msg_index 4. This class never deletes single rows, so the count equals the next
        // unused number.
        long row = android.database.DatabaseUtils.longForQuery(db(), "SELECT COUNT(*) FROM " + table, null);
        ContentValues values = valuesOf(message);
        values.put("msg_index", row);
        db().insert(table, null, values);
        // Keeps the index the message arrived with as its temporary index before replacing it with
        // the stored one.
        message.setTmpMessageIndex(message.getMessageIndex());
        message.setMessageIndex(indexOf(partitionId, row));
    }

    private void updateNow(ChatMessage message) {
        // The message must already carry a stored index; it is split back into partition and row
        // to find the table and the row.
        ChatMessageIndexUtil.MessageIndex index = ChatMessageIndexUtil.toMessageIndex(message.getMessageIndex());
        String table = tableOf(MsgStorageKey.create(message.msgType, message.targetId), index.partitionId);
        // Rewrites every column except msg_index; if no row has that msg_index, nothing changes.
        db().update(table, valuesOf(message), "msg_index=?", new String[]{String.valueOf(index.messageIndex)});
    }

    @Override
    public void insertMessage(final ChatMessage message, final MessageCallback callback) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                // The callback receives the same object, now holding its stored index.
                insertNow(message);
                if (callback != null) callback.onMessage(message);
            }
        });
    }

    @Override
    public void updateMessage(final ChatMessage message, final MessageCallback callback) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                updateNow(message);
                if (callback != null) callback.onMessage(message);
            }
        });
    }

    @Override
    public void updateMessageFlags(ChatMessage message) {
        // Flag changes rewrite the whole row, with no callback.
        updateMessage(message, null);
    }

    @Override
    public void markMessageUpdated(ChatMessage message) {
        updateMessageFlags(message);
    }

    @Override
    public void groupMessages(final List<ChatMessage> messages, final MessageListCallback callback) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                // Each message is stored before it is bucketed by conversation. A null list still
                // delivers an empty map.
                Map<MsgStorageKey, List<ChatMessage>> groups = new HashMap<MsgStorageKey, List<ChatMessage>>();
                if (messages != null) {
                    for (ChatMessage message : messages) {
                        insertNow(message);
                        MsgStorageKey key = MsgStorageKey.create(message.msgType, message.targetId);
                        if (!groups.containsKey(key)) groups.put(key, new ArrayList<ChatMessage>());
                        groups.get(key).add(message);
                    }
                }
                if (callback != null) callback.onGrouped(groups);
            }
        });
    }

    @Override
    public void clearMessages(final MsgStorageKey key) {
        // Only the extras are deleted, and on the caller's thread; the message tables and their
        // registrations stay.
        ChatMessageExtDao.deleteExts(key.msgType, key.targetId);
    }

    @Override
    public void closeStorage(final MsgStorageKey key) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                // Drops every registered partition table, then the registrations, so a later
                // insert starts again from row 0.
                List<ChatMessageTableInfo> infos = ChatMessageTableInfoDao.getTableInfos(key);
                if (infos != null) {
                    for (ChatMessageTableInfo info : infos) {
                        db().execSQL("DROP TABLE IF EXISTS " + ChatMessageIndexUtil.getTableName(key, info.partitionId));
                    }
                }
                ChatMessageTableInfoDao.deleteTableInfos(key);
            }
        });
    }

    @Override
    public void saveMessageExtra(MsgStorageKey key, IChatMessageIndex index, String extraJson, long updateTime) {
        ChatMessageExt ext = new ChatMessageExt();
        // The extra is keyed by the full packed index; loadAll attaches it to the message whose
        // rebuilt index matches.
        ext.serverId = "";
        ext.msgType = key.msgType;
        ext.targetId = key.targetId;
        ext.msgIndex = index.getIndex();
        ext.extJson = extraJson;
        ext.timestamp = updateTime;
        ChatMessageExtDao.saveExt(ext);
    }

    @Override
    public void countMessages(final MsgStorageKey key, final CountCallback callback) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                // Counting loads and builds every message of the conversation, so its cost grows
                // with the whole history.
                if (callback != null) callback.onCount(loadAll(key).size());
            }
        });
    }

    /** The position an index stands for: a stored message (plus offset), the head or the tail. */
    private static int positionOf(IChatMessageIndex index, List<ChatMessage> messages) {
        // A specified index is found by linear search. Match at position 10 with offset -3 gives
        // 7; no match gives the MIN_VALUE sentinel that queryRange turns into an empty page.
        if ((index.getFlag() & IChatMessageIndex.FLAG_IS_SPECIFIED) != 0) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMessageIndex().getIndex() == index.getIndex()) return i + index.getOffset();
            }
            return Integer.MIN_VALUE;
        }
        // Head offset counts from position 0, so offset 5 gives position 5.
        if ((index.getFlag() & IChatMessageIndex.FLAG_IS_HEAD) != 0) return index.getOffset();
        // Tail ignores positive offsets: with 20 messages, offset -2 gives 17 and offset 4 gives
        // 19. An empty list gives -1.
        return messages.size() - 1 + Math.min(index.getOffset(), 0);
    }

    /** Hands on the messages of positions from..to (clamped) as one page. */
    private static void page(List<ChatMessage> messages, int from, int to, PageCallback callback) {
        // Both flags are always true, since every message here is local.
        ChatMessagePagePosition position = new ChatMessagePagePosition();
        position.isPreviousValidInLocal = true;
        position.isPostValidInLocal = true;
        // Clamping maps from = -3 to 0 and to = 50 on 20 messages to 19. If from ends above to,
        // nothing is delivered and head and tail stay null.
        from = Math.max(from, 0);
        to = Math.min(to, messages.size() - 1);
        ChatMessage head = null, tail = null;
        for (int i = from; i <= to; i++) {
            if (head == null) head = messages.get(i);
            tail = messages.get(i);
            callback.onMessage(tail);
        }
        position.reachesHead = from == 0;
        position.reachesTail = to >= messages.size() - 1;
        position.headMessage = head;
        position.tailMessage = tail;
        // Count is to - from + 1 when at least one message went out, e.g. 2..6 gives 5; otherwise
        // it is 0.
        callback.onComplete(head == null ? 0 : to - from + 1, head, tail, position);
    }

    @Override
    public void queryRange(final MsgStorageKey key, final IChatMessageRange range, final PageCallback callback) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> messages = loadAll(key);
                int start = positionOf(range.getStart(), messages);
                if (start == Integer.MIN_VALUE) {
                    // An unresolved start ends with an empty page and a null position.
                    callback.onComplete(0, null, null, null);
                    return;
                }
                int end;
                if ((range.getFlag() & IChatMessageRange.FLAG_COUNT_IS_SPECIFIED) != 0) {
                    // With a count, start 4 and count 10 give end 13, which page then clamps to
                    // the list.
                    end = start + range.getCount() - 1;
                } else {
                    // An unresolved end is MIN_VALUE, which stays below from after clamping and so
                    // gives an empty page.
                    end = positionOf(range.getEnd(), messages);
                }
                page(messages, start, end, callback);
            }
        });
    }

    @Override
    public void queryAround(final MsgStorageKey key, final ChatMessage target, final int preceding, final boolean favored, final PageCallback callback) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> messages = loadAll(key);
                int at = -1;
                for (int i = 0; i < messages.size() && at < 0; i++) {
                    ChatMessage message = messages.get(i);
                    // Matches by server id when the target has a positive one, otherwise by local
                    // index; the first match wins.
                    if (target.serverMsgId > 0 ? message.serverMsgId == target.serverMsgId
                            : message.getMessageIndex().getIndex() == target.getMessageIndex().getIndex()) {
                        at = i;
                    }
                }
                if (at < 0) {
                    callback.onComplete(0, null, null, null);
                } else {
                    // Equal reach on both sides: at 5 with preceding 3 covers positions 2..8,
                    // which is 7 messages before clamping.
                    page(messages, at - preceding, at + preceding, callback);
                }
            }
        });
    }

    @Override
    public void queryByTime(final MsgStorageKey key, final long timestamp, final PageCallback callback) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> messages = loadAll(key);
                int at = messages.size();
                // Walks back from the newest message while timestamps are at or after the given
                // one, stopping at the first older one. Timestamps [1,5,3,7,9] with 6 give
                // positions 3..4; if none qualify, at stays size and the page is empty.
                for (int i = messages.size() - 1; i >= 0 && messages.get(i).timestamp >= timestamp; i--) {
                    at = i;
                }
                page(messages, at, messages.size() - 1, callback);
            }
        });
    }
}
