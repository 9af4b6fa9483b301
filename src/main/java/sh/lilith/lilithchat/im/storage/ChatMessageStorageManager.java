/*
 * Stores each conversation's chat messages, keyed by MsgStorageKey, as an entry table
 * (MessageIndexFile) holding offset, length, flags and checksums, and a body file
 * (MessageDataFile) holding the encoded bytes. Inserts and updates encode a message into a shared
 * buffer, checksum it, write the body and then the entry, all inside tasks posted to the logger
 * thread; range reads run as a posted ReadRangeTask. Open handles are cached in two maps guarded
 * by the TIMEOUT_MILLIS monitor and closed after two idle minutes or when the user changes.
 * setStorageRoot should run before any lookup with owner uid 0, since those resolve under
 * storageDir. Per-message extra JSON lives in ChatMessageExtDao, not in the files.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.common.db.ChatMessageExtDao;
import sh.lilith.lilithchat.core.log.AppLogger;
import sh.lilith.lilithchat.core.thread.ActionQueueThread;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.im.CountCallback;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ChatMessageExt;

public class ChatMessageStorageManager implements ChatMessageStorage {

    /**
     * Idle limit of 120000 ms (two minutes) for cached handles and the sweep period; this boxed
     * constant is also the monitor every access to dataFiles, indexFiles and lastAccessTimes
     * synchronizes on.
     */
    private static final Integer TIMEOUT_MILLIS = 2 * 60 * 1000;
    /**
     * Source of the index and range factories; ReadRangeTask and RangeReadCallback also reach it
     * through the manager.
     */
    final MessageStorageContext factory;

    /**
     * Cached entry tables per key, filled lazily by getDataFile and emptied by the sweep,
     * closeStorage or a user switch.
     */
    private Map<MsgStorageKey, MessageIndexFile> dataFiles = new HashMap<MsgStorageKey, MessageIndexFile>();
    /**
     * Cached body files per key, filled lazily by getIndexFile.
     */
    private Map<MsgStorageKey, MessageDataFile> indexFiles = new HashMap<MsgStorageKey, MessageDataFile>();
    
    private File storageDir;
    private long userId;
    /**
     * Computes both the body checksum and the entry checksum stored with each entry.
     */
    private ChecksumCalculator codec;
    /**
     * Worker thread that runs the writes, flag updates, async counts and range reads posted by
     * this class.
     */
    private ActionQueueThread logger = new ActionQueueThread("ChatMessageStorageManager");
    /**
     * Shared 64 KB encode buffer used only inside the insertMessage and updateMessage tasks on
     * logger; an encoded message must fit in 65536 bytes.
     */
    private byte[] buffer = new byte[64 * 1024];
    /**
     * Last getDataFile time per key in milliseconds, read by the sweep to find idle handles.
     */
    private Map<MsgStorageKey, Long> lastAccessTimes = new HashMap<MsgStorageKey, Long>();

    /**
     * Starts the logger thread before any task can be posted, then schedules the idle sweep.
     */
    ChatMessageStorageManager(MessageStorageContext factory) {
        this.factory = factory;
        codec = ChecksumCalculator.getInstance();

        logger.start();
        scheduleCleanup();
    }

    /**
     * Returns the message count from the key's entry table under storageDir, opening it if needed,
     * on the caller's thread; any failure is printed and reported as 0.
     */
    final int countMessages(MsgStorageKey key) {
        try {
            MessageIndexFile dataFile = getDataFile(key, 0);
            return dataFile.getMessageCount();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return 0;
    }
    
    private void scheduleCleanup(){
        // periodically close file handles that have been idle longer than the timeout
        BackgroundExecutor.schedule(TIMEOUT_MILLIS, TIMEOUT_MILLIS, new Runnable() {
            @Override
            public void run() {
                // Taking the same monitor as the lookups keeps the sweep from changing the maps
                // while a lookup reads or fills them.
                synchronized (TIMEOUT_MILLIS) {
                    cleanExpiredHandles(System.currentTimeMillis());
                }
            }
        });
    }

    @Override
    public void clearMessages(MsgStorageKey key) {
        // Deletes only the extra JSON rows for the key's type and target; the message files stay
        // in place.
        ChatMessageExtDao.deleteExts(key.msgType, key.targetId);
    }

    /**
     * Returns the cached entry table for the key or creates it; a positive messageOwnerUID puts a
     * new file under that user's directory, otherwise under storageDir, in a subdirectory named
     * after msgType. The cache is keyed by MsgStorageKey alone, so once a file is cached the uid
     * argument no longer changes which file comes back.
     */
    MessageIndexFile getDataFile(MsgStorageKey key, long messageOwnerUID) throws IOException {
        synchronized (TIMEOUT_MILLIS) {
            // Every lookup, hit or miss, refreshes the idle timestamp, so a key used within the
            // timeout is not swept.
            lastAccessTimes.put(key, System.currentTimeMillis());

            MessageIndexFile messageDataFile = dataFiles.get(key);
            if (messageDataFile == null) {
                File msgTypeDir;
                if ( messageOwnerUID > 0 ) { 
                    File myMessageHistory = ImageLoader.getUserDir(LilithChatInternal.getContext(), messageOwnerUID);
                    msgTypeDir = new File(myMessageHistory, String.valueOf(key.msgType));
                } else {
                    msgTypeDir = new File(storageDir, String.valueOf(key.msgType));
                }
                msgTypeDir.mkdirs();
                messageDataFile = new MessageIndexFile(msgTypeDir, key.targetId);
                dataFiles.put(key, messageDataFile);
            }
            return messageDataFile;
        }
    }

    /**
     * Serializes a message into buffer from index 0 and returns the byte count. Nickname and title
     * get a one-byte length plus UTF-8 bytes, written as length 0 when includeUserInfo is false or
     * the text is empty; content and ext content get a two-byte length plus bytes and are left out
     * entirely when absent. Example: no user info, content "hi", no ext content gives 8 + 8 + 1 +
     * 1 + 2 + 2 = 22 bytes.
     */
    private static int encodeMessage(ChatMessage chatMessage, byte[] buffer, boolean includeUserInfo) throws UnsupportedEncodingException {
        // Init offset:
        // 0 - 7: message timestamp
        // 8 - 15: sender uid
        // 16: nickname length
        // 17: ...nickname bytes
        IoUtils.writeLongAt(chatMessage.timestamp, buffer, 0);
        IoUtils.writeLongAt(chatMessage.uid, buffer, 8);

        // write nickname
        int offset = 16;
        if ( !includeUserInfo || chatMessage.nickname == null || chatMessage.nickname.length() <= 0 ) {
            IoUtils.writeByteAt(0, buffer, offset);
            offset += 1;
        } else {
            byte[] bytes = chatMessage.nickname.getBytes("utf-8");
            IoUtils.writeByteAt(bytes.length, buffer, offset);
            IoUtils.copyBytes(bytes, buffer, offset + 1);
            offset += 1 + bytes.length;
        }
        
        // write title
        if ( !includeUserInfo || chatMessage.title == null || chatMessage.title.length() <= 0 ) {
            IoUtils.writeByteAt(0, buffer, offset);
            offset += 1;
        } else {
            byte[] bytes = chatMessage.title.getBytes("utf-8");
            IoUtils.writeByteAt(bytes.length, buffer, offset);
            IoUtils.copyBytes(bytes, buffer, offset + 1);
            offset += 1 + bytes.length;
        }

        // write content
        if (chatMessage.hasContent()) {
            byte[] bytes = chatMessage.content.getBytes("utf-8");
            short length = (short) bytes.length;
            IoUtils.writeShortAt(length, buffer, offset);
            IoUtils.copyBytes(bytes, buffer, offset + 2);
            offset += 2 + bytes.length;
        }

        // write ext content
        if (chatMessage.hasExtContent()) {
            // Ext content is stored as its toString() form.
            byte[] bytes = chatMessage.extContent.toString().getBytes("utf-8");
            short length = (short) bytes.length;
            IoUtils.writeShortAt(length, buffer, offset);
            IoUtils.copyBytes(bytes, buffer, offset + 2);
            offset += 2 + bytes.length;
        }
        return offset;
    }

    @Override
    public synchronized void setStorageRoot(Context context, long uid) {
        if ( userId != uid ) {
            // close all files, under the lock the sweeper and the lookups take
            synchronized (TIMEOUT_MILLIS) {
                // Threshold 0 closes every cached handle, so no file of the previous user stays
                // open once storageDir changes.
                cleanExpiredHandles(0);

                userId = uid;
                storageDir = ImageLoader.getUserDir(context, uid);
            }
        }
    }

    /**
     * Closes and forgets each key whose last access is more than TIMEOUT_MILLIS before
     * thresholdTime, or every key when thresholdTime is 0; callers hold the TIMEOUT_MILLIS
     * monitor. Example: a key last used at 1000 is closed by a sweep at 121001, since 1000 +
     * 120000 < 121001, but kept at 121000.
     */
    private void cleanExpiredHandles(long thresholdTime) {
        Map<MsgStorageKey, Long> lastAccessTimes = this.lastAccessTimes;

        if (lastAccessTimes.size() == 0) {
            return;
        }

        Iterator<MsgStorageKey> iterator = lastAccessTimes.keySet().iterator();
        while (iterator.hasNext()) {
            MsgStorageKey key = iterator.next();
            if (thresholdTime == 0 || lastAccessTimes.get(key) + TIMEOUT_MILLIS < thresholdTime) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the key set.
                iterator.remove();
                // Exceptions from either removal or close are swallowed so the sweep carries on
                // with the remaining keys.
                try {
                    dataFiles.remove(key).close();
                    indexFiles.remove(key).close();
                } catch (Exception ignore) {
                }
                
                AppLogger.log(">>>>>>>>>>>>>>>>> file handle timed out: " + key);
            }
        }
    }

    @Override
    public void closeStorage(MsgStorageKey key) {
        synchronized (TIMEOUT_MILLIS) {
            try {
                MessageIndexFile dataFile = dataFiles.get(key);
                MessageDataFile indexFile = indexFiles.get(key);
                
                if ( dataFile == null ) {
                    dataFile = getDataFile(key, 0);
                }
                if ( indexFile == null ) {
                    indexFile = getIndexFile(key, 0);
                }
                
                dataFile.delete();
                indexFile.delete();
            } catch ( Exception e ) {
                e.printStackTrace();
            } finally {
                indexFiles.remove(key);
                dataFiles.remove(key);
            }
            
        }
    }

    @Override
    public void updateMessageFlags(final ChatMessage chatMessage) {
        logger.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getDataFile(MsgStorageKey.create(chatMessage.msgType, chatMessage.targetId), 0)
                        .updateFlags((int) chatMessage.getMessageIndex().getIndex(), 
                            chatMessage.getFlags());
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void saveMessageExtra(MsgStorageKey key, IChatMessageIndex index, String extraJson, long updateTime) {
        final int messageCount = countMessages(key);
        
        final ChatMessageExt ext = new ChatMessageExt();
        ext.gameId = 0;
        ext.serverId = "";
        ext.msgType = key.msgType;
        ext.targetId = key.targetId;
        ext.msgIndex = (int) resolveIndex(index, messageCount);
        ext.extJson = extraJson;
        ext.timestamp = updateTime;
        
        ChatMessageExtDao.saveExt(ext);
    }
    
    @Override
    public void updateMessage(final ChatMessage origin, final MessageCallback callback) {
        logger.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatMessage chatMessage = origin;
                    MsgStorageKey key = MsgStorageKey.create(chatMessage.msgType, chatMessage.targetId);
                    MessageIndexFile dataFile = getDataFile(key, 0);
                    MessageDataFile indexFile = getIndexFile(key, 0);
                    
                    // Types 3 and 2 are padded on a clone so the caller's message keeps its text;
                    // with content held at the fixed length, an edit that stays within it can keep
                    // the encoded size checked below.
                    if((chatMessage.getMessageContentType() == 3 
                            || chatMessage.getMessageContentType() == 2)
                            && chatMessage.content.getBytes("utf-8").length < 500) {
                        // pad short content to a fixed length
                        chatMessage = chatMessage.clone();
                        ChatMessage.addPaddingsToMessageContent(chatMessage, 500);
                    }
                    
                    // User info is encoded only when getOwnerFlag() is false, the same rule
                    // insertMessage uses.
                    int messageSize = encodeMessage(chatMessage, buffer, !chatMessage.getOwnerFlag());
        
                    // update message body in archive
                    ChecksumInput entry = dataFile.readEntry((int) chatMessage.getMessageIndex().getIndex());
                    if ( entry.length != messageSize ) {
                        // the encoded size must stay the same
                        throw new IllegalStateException("message length does not match. original: " 
                                + entry.length + ", new: " + messageSize);
                    }
                    
                    // refresh checksums and flags, offset and length remain the same
                    entry.dataCrc = codec.checksum(buffer, messageSize);
                    entry.flags = chatMessage.getFlags();
                    entry.crc = codec.checksum(entry);
                    
                    // The body goes back to its original offset, then the entry is overwritten at
                    // the same index.
                    indexFile.writeEncrypted(entry.offset, buffer, 0, messageSize);
                    dataFile.overwriteEntry((int) chatMessage.getMessageIndex().getIndex(), entry);
                    
                    if ( callback != null ) {
                        // Puts back the unpadded content so the callback sees the text as given;
                        // when no clone was made this assignment changes nothing.
                        chatMessage.content = origin.content; // recover to original content
                        callback.onMessage(chatMessage);
                    }
                    
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }           
        });
    }

    @Override
    public void groupMessages(List<ChatMessage> rawlist, MessageListCallback callback) {
        final HashMap<MsgStorageKey, List<ChatMessage>> groups = new HashMap<MsgStorageKey, List<ChatMessage>>();
        if ( rawlist == null || rawlist.isEmpty() ) {
            if ( callback != null ) {
                callback.onGrouped(groups);
            }
            return;
        }
        groupMessagesFrom(rawlist, 0, groups, callback);
    }

    @Override
    public void insertMessage(final ChatMessage origin, final MessageCallback callback) {
        logger.post(new Runnable() {
            
            @Override
            public void run() {
                try {
                    ChatMessage chatMessage = origin;
                    MsgStorageKey key = MsgStorageKey.create(chatMessage.msgType, chatMessage.targetId);
                    MessageIndexFile dataFile = getDataFile(key, chatMessage.curUID);
                    MessageDataFile indexFile = getIndexFile(key, chatMessage.curUID);
                    
                    chatMessage.setTmpMessageIndex(chatMessage.getMessageIndex());
                    chatMessage.setMessageIndex(factory.getIndexFactory().indexFromPosition(dataFile.getCount(), 1, 0));
                    
                    // The callback fires before anything is written, so it sees the new index even
                    // if the write below then fails.
                    if ( callback != null ) {
                        callback.onMessage(chatMessage);
                    }
                    
                    if((chatMessage.getMessageContentType() == 3 
                            || chatMessage.getMessageContentType() == 2)
                            && chatMessage.content.getBytes("utf-8").length < 500) {
                        // pad short content to a fixed length
                        chatMessage = chatMessage.clone();
                        ChatMessage.addPaddingsToMessageContent(chatMessage, 500);
                    }
                    
                    int messageSize = encodeMessage(chatMessage, buffer, !chatMessage.getOwnerFlag());
        
                    // append message to archive
                    int messageOffset = dataFile.getTotalSize();
                    
                    ChecksumInput entry = new ChecksumInput();
                    entry.dataCrc = codec.checksum(buffer, messageSize);
                    entry.flags = chatMessage.getFlags();
                    entry.offset = messageOffset;
                    entry.length = messageSize;
                    entry.crc = codec.checksum(entry);
                    
                    // first write message body
                    indexFile.writeEncrypted(messageOffset, buffer, 0, messageSize);
                    // then write entry to index
                    dataFile.append(entry);                    
                    
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inserts rawlist[index] and starts the next insert from its callback; since insertMessage
     * only posts a task, the chain does not deepen the stack. The last callback hands the shared
     * groups map to onGrouped, which therefore runs before the final message's body is written.
     */
    private void groupMessagesFrom(final List<ChatMessage> rawlist, final int index,
            final Map<MsgStorageKey, List<ChatMessage>> groups, final MessageListCallback callback) {
        insertMessage(rawlist.get(index), new MessageCallback() {

            @Override
            public void onMessage(ChatMessage chatMessage) {
                MsgStorageKey key = MsgStorageKey.create(chatMessage.msgType, chatMessage.targetId);
                if ( !groups.containsKey(key) ) {
                    groups.put(key, new ArrayList<ChatMessage>());
                }
                groups.get(key).add(chatMessage);
                if ( index < rawlist.size() - 1 ) {
                    groupMessagesFrom(rawlist, index + 1, groups, callback);
                } else {
                    if ( callback != null ) {
                        callback.onGrouped(groups);
                    }
                }
            }
            
        });
    }

    @Override
    public void markMessageUpdated(ChatMessage chatMessage) {
        updateMessageFlags(chatMessage);
    }

    @Override
    public void countMessages(final MsgStorageKey key, final CountCallback callback) {
        logger.post(new Runnable() {
            
            @Override
            public void run() {
                if ( callback != null ) {
                    callback.onCount(countMessages(key));
                }
            }
        });
    }

    /**
     * Turns an index into an absolute position. Flag bit 1 (checked first) adds the offset to the
     * index value; bit 2 uses the offset alone; otherwise the position counts back from the last
     * message, adding the offset only when negative. With 10 messages: flag 0, offset -3 gives 6;
     * flag 0, offset 5 gives 9; flag 1, value 4, offset 2 gives 6. With no messages and flag 0 the
     * result is -1.
     */
    long resolveIndex(IChatMessageIndex index, int messageCount) {
        long start = index.getOffset();
        if ( (index.getFlag() & 1) == 1 ) {
            start = index.getIndexValue() + index.getOffset();
        } else if ( (index.getFlag() & 2) == 2 ) {
            start = index.getOffset();
        } else {
            start = messageCount - 1 + (start >= 0 ? 0 : index.getOffset());
        }
        return start;
    }
    
    /**
     * Converts a range into an absolute start index (flag 1, offset 0) and a count. Unless range
     * flag bit 2 is set, a negative start is clamped to 0, and for count-based ranges (bit 1) the
     * count shrinks by the overshoot: start -3 with count 10 becomes start 0, count 7. End-based
     * ranges use end - start + 1, and with bit 2 an end past the last message is pulled back to
     * it: 10 messages, start 5, end 12 gives count 5.
     */
    IChatMessageRange resolveRange(MsgStorageKey key, IChatMessageRange range, int messageCount) {
        long start = resolveIndex(range.getStart(), messageCount);
        boolean offsetHead = (range.getFlag() & 2) == 2;
        int offset = 0;
        if (!offsetHead && start < 0) {
            offset = (int) start;
            start = 0L;
        }
        
        IChatMessageIndex startIndex 
                = factory.getIndexFactory().indexFromPosition((int) start, 1, 0);
        int count = 0;
        if ( (range.getFlag() & 1) == 1 ) {
            count = offset + range.getCount();
        } else {
            long end = resolveIndex(range.getEnd(), messageCount);
            if (offsetHead && end >= messageCount) {
                end = messageCount - 1;
            }
            count = (int) (end - start + 1);
        }
    
        return factory.getRangeFactory().rangeFromCountWithFlag(startIndex, count, offsetHead);
    }

    @Override
    public void queryRange(final MsgStorageKey key, final IChatMessageRange range, PageCallback callback) {
        if (range == null || range.getStart() == null) {
            return;
        }

        logger.post(new ReadRangeTask(this, key, range, callback));
    }

    @Override
    public void queryAround(MsgStorageKey key, ChatMessage chatMessage, int contextWindowSize, boolean noUserInfo, PageCallback callback) {
        if ( callback != null ) {
            callback.onComplete(0, null, null, null);
        }
    }

    @Override
    public void queryByTime(MsgStorageKey key, long timestamp, PageCallback callback) {
        if ( callback != null ) {
            callback.onComplete(0, null, null, null);
        }
    }

    /**
     * Same directory rules and uid-independent caching as getDataFile, for the body file; unlike
     * getDataFile it does not refresh lastAccessTimes, so the sweep only closes it for keys
     * getDataFile has touched.
     */
    MessageDataFile getIndexFile(MsgStorageKey key, long messageOwnerUID) throws FileNotFoundException {
        synchronized (TIMEOUT_MILLIS) {
            MessageDataFile messageIndexFile = indexFiles.get(key);
            if (messageIndexFile == null) {
                File msgTypeDir;
                if ( messageOwnerUID > 0 ) { 
                    File myMessageHistory = ImageLoader.getUserDir(LilithChatInternal.getContext(), messageOwnerUID);
                    msgTypeDir = new File(myMessageHistory, String.valueOf(key.msgType));
                } else {
                    msgTypeDir = new File(storageDir, String.valueOf(key.msgType));
                }
                msgTypeDir.mkdirs();
                messageIndexFile = new MessageDataFile(msgTypeDir, key.targetId);
                indexFiles.put(key, messageIndexFile);
            }
            return messageIndexFile;
        }
    }
}
