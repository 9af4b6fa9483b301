/*
 * Stores the message bodies of one stream in a "<streamId>.dat" random-access file, encrypting
 * each record in place before writing and decrypting it after reading. A record has no header of
 * its own; its offset, length and plaintext checksum come from a ChecksumInput, the same entry
 * type MessageIndexFile stores. So readMessage needs an entry that was read from the index. A
 * decoded record holds a timestamp, a uid, a length-prefixed nickname and title, then content and
 * ext content only when the message says it has them.
 */
package sh.lilith.lilithchat.im.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.core.log.AppLogger;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class MessageDataFile {
    private File file;
    private RandomAccessFile dataFile;
    private ChecksumCalculator crc8;
    
    public MessageDataFile(File dir, long streamId) throws FileNotFoundException{
        File file = new File(dir, streamId + ".dat");
        this.file = file;
        dataFile = new RandomAccessFile(file, "rw");
        crc8 = ChecksumCalculator.getInstance();
    }
    
    /**
     * The buffer is encrypted in place, so the caller's bytes in that range are ciphertext after
     * this call. The sync makes the write reach the storage device before the method returns.
     */
    public void writeEncrypted(int offset, byte[] buffer, int offset_buffer, int count) throws IOException {
        LilithChatInternal.encrypt(buffer, offset_buffer, count);
        dataFile.seek(offset);
        dataFile.write(buffer, offset_buffer, count);
        dataFile.getFD().sync();
    }
    
    public void close(){
        IoUtils.closeQuietly(dataFile);
    }

    /**
     * dataBuffer must hold at least ci.length bytes, and the record is decoded from index 0.
     * Returns null when the decrypted bytes do not match the checksum stored in the index.
     */
    public ChatMessage readMessage(ChecksumInput ci, byte[] dataBuffer) throws IOException{
        dataFile.seek(ci.offset);

        int read = 0;

        // A single read may return fewer bytes than asked for, so the loop keeps going until
        // ci.length bytes are in or end of file is reached.
        while (true) {
            int len = dataFile.read(dataBuffer, read, ci.length - read);
            if (len == -1) {
                // end of file
                break;
            }
            read += len;
            if (read >= ci.length) {
                break;
            }
        }

        LilithChatInternal.decrypt(dataBuffer, 0, read);

        // The checksum covers the decrypted plaintext, so it is compared only after decrypt.
        byte crcLocal = crc8.checksum(dataBuffer, ci.length);

        if (crcLocal != ci.dataCrc) {
            AppLogger.Logger.log(">>>>> data CRC8 do not match! " + crcLocal + ", " + ci.dataCrc);
            return null;
        }

        ChatMessage chatMsg = new ChatMessage();
        // Flags are set before hasContent and hasExtContent are called below, because those calls
        // decide whether the content sections are present.
        chatMsg.setFlags(ci.flags);
        int offset = 0;
        //[0, 7]     8B    timestamp
        long timestamp = IoUtils.readLongAt(dataBuffer, offset);
        offset += 8;
        chatMsg.timestamp = timestamp;

        //[8, 15]    8B    uid
        long _uid = IoUtils.readLongAt(dataBuffer, offset);
        offset += 8;
        chatMsg.uid = _uid;

        //[16]       1B    nickname len
        int nicknameLen = IoUtils.readUnsignedByteAt(dataBuffer, offset);
        offset += 1;

        //[17, ..]   param1     nickname
        if (nicknameLen > 0) {
            chatMsg.nickname = IoUtils.decodeUtf8(dataBuffer, offset, nicknameLen);
            offset += nicknameLen;
        }

        //[..]        1B    title len
        int titleLen = IoUtils.readUnsignedByteAt(dataBuffer, offset);
        offset += 1;

        //[..]        param2      title
        if (titleLen > 0) {
            chatMsg.title = IoUtils.decodeUtf8(dataBuffer, offset, titleLen);
            offset += titleLen;
        }

        //[..]        2B    content len
        if(chatMsg.hasContent()){
            int contentLen = IoUtils.readUnsignedShortAt(dataBuffer, offset);
            offset += 2;

            //[..]        content
            if (contentLen > 0) {
                chatMsg.content = IoUtils.decodeUtf8(dataBuffer, offset, contentLen);
                offset += contentLen;
            }
        }

        //[..]  2B    ext content len
        if(chatMsg.hasExtContent()){
            int extContentLen = IoUtils.readUnsignedShortAt(dataBuffer, offset);
            offset += 2;

            //[..]  ext content
            if (extContentLen > 0) {
                String extContentStr = IoUtils.decodeUtf8(dataBuffer, offset, extContentLen);
                // Malformed JSON leaves extContent unset, but the message is still returned.
                try {
                    chatMsg.extContent = new JSONObject(extContentStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return chatMsg;
    }

    public void delete() {
        close();
        file.delete();
    }
}
