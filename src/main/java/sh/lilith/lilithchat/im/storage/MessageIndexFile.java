/*
 * Keeps a fixed-layout index for one stream in "<streamId>.idx": a 14-byte header (version, a
 * skipped int, message count, total data size) followed by 12-byte entries that locate records in
 * the matching data file. The constructor reads or creates the header. After that, messageCount
 * and totalSize are cached in fields and change only through append. Each entry carries its own
 * checksum, which readEntries checks and updateFlags recomputes. Multi-byte values use
 * RandomAccessFile's big-endian order.
 */
package sh.lilith.lilithchat.im.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import sh.lilith.lilithchat.core.log.AppLogger;
import sh.lilith.lilithchat.lib.util.IoUtils;

public class MessageIndexFile {
    private int version;
    private File file;
    private RandomAccessFile dataFile;
    private int messageCount;
    private int totalSize;
    private ChecksumCalculator crc8;

    public MessageIndexFile(File dir, long streamId) throws IOException {
        File file = new File(dir, streamId + ".idx");
        this.file = file;
        dataFile = new RandomAccessFile(file, "rw");
        crc8 = ChecksumCalculator.getInstance();
        readHeader();
    }

    /**
     * append an entry to the end of the file, and update the index header
     */
    public void append(ChecksumInput ci) throws IOException {
        // Slot messageCount is the first free entry. The header is updated only after the entry is
        // written, so a failed write leaves the count excluding the partial entry.
        seekToEntry(messageCount);
        writeEntry(ci);
        updateHeader(ci.length);
    }

    /**
     * read the header of the index file, or write an empty one if the file is new or too short
     */
    public void readHeader() throws IOException {
        // 14 is the header size. A shorter file gets a fresh header, which leaves the file pointer
        // at 14 with count and size zero.
        if (file.exists() && file.length() >= 14) {
            version = IoUtils.readUnsignedShort(dataFile);
            IoUtils.readUnsignedInt(dataFile);
            messageCount = dataFile.readInt();
            totalSize = dataFile.readInt();
        } else {
            dataFile.writeShort(version);
            dataFile.writeInt(0);
            dataFile.writeInt(0);
            dataFile.writeInt(0);
        }
    }

    public void close() {
        IoUtils.closeQuietly(dataFile);
    }

    public int getCount() {
        return messageCount;
    }


    private void writeEntry(ChecksumInput ci) throws IOException {
        dataFile.writeByte(ci.crc);
        // Flags keep only their low 32 bits on disk; readEntry reads them back as an unsigned int.
        dataFile.writeInt((int) ci.flags);
        dataFile.writeByte(ci.dataCrc);
        dataFile.writeInt(ci.offset);
        dataFile.writeShort(ci.length);
    }

    private void seekToEntry(int messageIndex) throws IOException {
        //14B header: Short version, Int (skipped), Int message count, Int total size
        //12B: Byte crc, Int flags, Byte dataCrc, Int offset, Short length
        dataFile.seek(14 + messageIndex * 12);
    }

    /**
     * overwrite an entry that has been added
     */
    public void overwriteEntry(int messageIndex, ChecksumInput ci) throws IOException {
        // The header is not touched, so messageIndex should already be counted.
        seekToEntry(messageIndex);

        writeEntry(ci);
    }

    /**
     * read up to expectReadMessageCount entries starting at startFrom;
     * entries whose checksum does not match are skipped
     */
    public void readEntries(int startFrom, int expectReadMessageCount, EntryVisitor visitor) throws IOException {
        // An empty index reports onEnd without checking the arguments.
        if (messageCount == 0) {
            visitor.onEnd();
            return;
        }

        if (startFrom >= messageCount) {
            throw new IllegalArgumentException("startMessageIndex must be less than available message count.");
        }

        if (expectReadMessageCount <= 0) {
            throw new IllegalArgumentException("expectReadMessageCount must be greater than 0.");
        }

        if (startFrom < 0) {
            startFrom = 0;
        }

        // Example: with count 10, start 8 and expect 5, entries 8 and 9 are read, then onEnd is
        // called. Entries that fail the checksum still use up the expected count.
        for (int i = startFrom; i < messageCount && expectReadMessageCount > 0; i++, expectReadMessageCount--) {
            ChecksumInput ci = readEntry(i);

            byte localCrc8 = crc8.checksum(ci);
            if (localCrc8 == ci.crc) {
                visitor.onEntry(ci, i);
            }

            if (AppLogger.Logger.enabled && localCrc8 != ci.crc) {
                AppLogger.Logger.log(">>>>> index CRC8 do not match! " + localCrc8 + ", " + ci.crc);
            }
        }

        visitor.onEnd();
    }

    /**
     * update the index header after appending a message
     */
    private void updateHeader(int appendedMessageLength) throws IOException {
        // Offset 6 skips the 2-byte version and the following 4-byte field. Disk is written before
        // the cached fields, so the fields change only if both writes succeed.
        dataFile.seek(6);; //skip 2B version and the following 4B field
        dataFile.writeInt(messageCount + 1);
        dataFile.writeInt(totalSize + appendedMessageLength);
        messageCount++;
        totalSize += appendedMessageLength;
    }

    public ChecksumInput readEntry(int messageIndex) throws IOException {
        seekToEntry(messageIndex);
        ChecksumInput ci = new ChecksumInput();
        ci.crc = dataFile.readByte();
        ci.flags = IoUtils.readUnsignedInt(dataFile);
        ci.dataCrc = dataFile.readByte();
        ci.offset = dataFile.readInt();
        // The length is unsigned, from 0 to 65535.
        ci.length = IoUtils.readUnsignedShort(dataFile);
        return ci;
    }

    public void updateFlags(int msgIndex, long flags) throws IOException{
        if (msgIndex >= messageCount) {
            throw new IllegalArgumentException("messageIndex must be less than available message count.");
        }

        if (msgIndex < 0) {
            throw new IllegalArgumentException("expectReadMessageCount must be greater than 0.");
        }

        ChecksumInput ci = readEntry(msgIndex);

        // Only the leading checksum and flags bytes are rewritten; dataCrc, offset and length stay
        // as they were.
        if(flags != ci.flags){
            ci.flags = flags;
            writeCrcAndFlags(msgIndex, crc8.checksum(ci), flags);
        }
    }

    private void writeCrcAndFlags(int msgIndex, int crc, long flags) throws IOException {
        seekToEntry(msgIndex);
        dataFile.writeByte(crc);
        dataFile.writeInt((int)flags);
    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void delete() {
        close();
        file.delete();
    }

    /**
     * onEntry is called for each entry that passes its checksum, in index order, and onEnd is
     * called once after the loop. Argument errors throw before onEnd.
     */
    interface EntryVisitor {
        void onEnd();

        void onEntry(ChecksumInput entry, int indexInStream) throws IOException;
    }
}
