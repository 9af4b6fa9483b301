/*
 * Carries out one queued range read: counts the key's messages, resolves the requested range to an
 * absolute start and count, loads extra JSON for that window and passes each entry to a
 * RangeReadCallback. Page position flags are filled in along the way; when the start is negative
 * or anything throws, it reports an empty page itself.
 */
package sh.lilith.lilithchat.im.storage;

import java.util.Map;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.db.ChatMessageExtDao;

class ReadRangeTask implements Runnable {
    
    final MsgStorageKey key;
    final IChatMessageRange range;
    final IChatMessageStorageReadable.PageCallback callback;
    final ChatMessageStorageManager manager;
    
    ReadRangeTask(ChatMessageStorageManager manager, MsgStorageKey key,
            IChatMessageRange range, IChatMessageStorageReadable.PageCallback callback) {
        this.manager = manager;
        this.key = key;
        this.range = range;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        final int messageCount = manager.countMessages(key);
        IChatMessageRange filled = manager.resolveRange(key, range, messageCount);
        IChatMessageIndex indexStart = filled.getStart();
        final long msgPos = manager.resolveIndex(indexStart, messageCount);
        
        final IChatMessageStorageReadable.ChatMessagePagePosition position
                = new IChatMessageStorageReadable.ChatMessagePagePosition();
        // Both neighbours are marked available locally on every page this task reports.
        position.isPostValidInLocal = true;
        position.isPreviousValidInLocal = true;
        
        try {
            final MessageIndexFile dataFile = manager.getDataFile(key, 0);
            final MessageDataFile indexFile = manager.getIndexFile(key, 0);
            
            // A negative start remains only when range flag bit 2 kept resolveRange from clamping
            // it.
            if ( msgPos >= 0 ) {
                final byte[] buffer = new byte[64 * 1024];
                
                position.reachesHead = msgPos == 0 ? true : false;
                
                // Extra JSON is loaded for the window starting at msgPos with the resolved count,
                // keyed by message position.
                final Map<Integer, JSONObject> extJsons = ChatMessageExtDao.loadExtJsons(key.msgType, key.targetId, (int) msgPos, filled.getCount());
                
                dataFile.readEntries((int) msgPos, filled.getCount(), 
                        new RangeReadCallback(this, indexFile, buffer, extJsons, position, msgPos));
                
                // From here the RangeReadCallback is responsible for completion, so the empty-page
                // report below is skipped.
                return;
            } else {
                position.reachesHead = true;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        
        // Reached on a negative start or any exception; reachesHead keeps whatever was set before,
        // and an empty page is reported.
        position.reachesTail = false;
        callback.onComplete(0, null, null, position);
    }
}
