package sh.lilith.lilithchat.im.storage;

/**
 * One 12-byte entry of a ".idx" file: the entry's own CRC-8, the message flags (low 32 bits
 * stored), the CRC-8 of the message bytes, and where those bytes lie in the ".dat" file.
 */
public class ChecksumInput {
    public byte crc;
    public long flags;
    public byte dataCrc;
    public int offset;
    public int length;
}
