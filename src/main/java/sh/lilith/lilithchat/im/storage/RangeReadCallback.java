/*
 * Receives entries from a range read, decodes each body into a ChatMessage, stamps it with the
 * task's key and its position, strips the padding added on write, attaches any saved extra JSON
 * and streams it to the page callback. It tracks the count and the first and last decoded messages
 * so onEnd can report the page and whether it reached the last stored message.
 */
package sh.lilith.lilithchat.im.storage;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

import sh.lilith.lilithchat.pojo.ChatMessage;

class RangeReadCallback implements MessageIndexFile.EntryVisitor {

    final ReadRangeTask readTask;
    final MessageDataFile indexFile;
    final byte[] buffer;
    final Map extJsons;
    final IChatMessageStorageReadable.ChatMessagePagePosition position;
    /**
     * Absolute position of the first requested entry, used to decide reachesTail.
     */
    final long startPos;
    
    
    private int messageCount;
    private ChatMessage firstMessage;
    private ChatMessage lastMessage;

    RangeReadCallback(ReadRangeTask task, MessageDataFile indexFile, byte[] buffer, Map extJsons,
            IChatMessageStorageReadable.ChatMessagePagePosition position, long msgPos) {
        readTask = task;
        this.indexFile = indexFile;
        this.buffer = buffer;
        this.extJsons = extJsons;
        this.position = position;
        startPos = msgPos;
        messageCount = 0;
    }

    @Override
    public void onEntry(ChecksumInput entry, int index) throws IOException {
        ChatMessage message = indexFile.readMessage(entry, buffer);
        // A null decode is skipped and not counted, so messageCount can be lower than the number
        // of entries visited.
        if (message != null) {
            message.msgType = readTask.key.msgType;
            message.targetId = readTask.key.targetId;
            message.setMessageIndex(readTask.manager.factory.getIndexFactory().indexFromPosition(index, 1, 0));

            int msgType = message.getMessageContentType();
            if (msgType == 3 || msgType == 2) {
                // remove the paddings added on write
                ChatMessage.removePaddingsFromMessageContent(message);
            }
            
            int messageIndex = (int) message.getMessageIndex().getIndex();
            // The int is boxed to Integer, matching the Integer keys ReadRangeTask loads; a
            // position with no saved row gets no ext JSON.
            JSONObject extJson = (JSONObject) extJsons.get(messageIndex);
            if (extJson != null) {
                message.extJson = extJson.toString();
            }
            
            readTask.callback.onMessage(message);
            lastMessage = message;
            if (messageCount == 0) {
                firstMessage = message;
            }
            messageCount++;
        }
    }

    @Override
    public void onEnd() {
        // Recounts the stored messages; example: startPos 5, 3 messages read, 8 stored gives 8 >=
        // 8, so reachesTail is true.
        position.reachesTail = startPos + messageCount >= readTask.manager.countMessages(readTask.key);
        readTask.callback.onComplete(messageCount, firstMessage, lastMessage, position);
    }

}
