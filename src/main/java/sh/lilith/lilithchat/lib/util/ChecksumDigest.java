package sh.lilith.lilithchat.lib.util;

/**
 * CRC-8 (polynomial 0x07) over bytes; the numeric updates feed their bytes big-endian, as the
 * storage files write them.
 */
public class ChecksumDigest {
    private int crc;

    public void reset() {
        crc = 0;
    }

    public void update(byte b) {
        crc ^= b & 0xff;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
        }
    }

    public void update(byte[] data, int offset, int count) {
        for (int i = 0; i < count; i++) {
            update(data[offset + i]);
        }
    }

    public void update(short value) {
        update((byte) (value >> 8));
        update((byte) value);
    }

    public void update(int value) {
        update((short) (value >> 16));
        update((short) value);
    }

    public byte getValue() {
        return (byte) crc;
    }
}
