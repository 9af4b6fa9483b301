/*
 * Provides stream closing and copying plus big-endian reads and writes of shorts, ints and longs
 * in byte arrays. No offsets are checked, so out-of-range indexes throw
 * ArrayIndexOutOfBoundsException.
 */
package sh.lilith.lilithchat.lib.util;

import java.io.Closeable;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class IoUtils {
    /**
     * Null is ignored, and any exception from close is printed, not thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String decodeUtf8(byte[] bytes, int offset, int byteCount)
            throws UnsupportedEncodingException {
        return new String(bytes, offset, byteCount, "utf-8");
    }

    public static short readShortAt(byte[] a, int offset) {
        // Big-endian: bytes 0x12, 0x34 give 0x1234, and bytes 0xFF, 0xFE give the negative short
        // -2.
        return (short) (((a[offset] & 0xff) << 8) | (a[offset + 1] & 0xff));
    }

    public static void writeShortAt(short s, byte[] target, int offset) {
        // Writes the high byte first, the inverse of readShortAt.
        target[offset] = (byte) (s >>> 8);
        target[offset + 1] = (byte) s;
    }

    public static int readUnsignedByteAt(byte[] a, int offset) {
        return a[offset] & 0xff;
    }

    public static void writeByteAt(int i, byte[] target, int offset) {
        target[offset] = (byte) i;
    }


    public static int readUnsignedShort(DataInput in) throws IOException {
        // Masking undoes sign extension, so a stored 0xFFFF reads as 65535, not -1.
        return in.readShort() & 0xffff;
    }

    public static int readUnsignedShortAt(byte[] a, int offset) {
        return readShortAt(a, offset) & 0xffff;
    }

    public static int readIntAt(byte[] a, int offset) {
        return ((a[offset] & 0xff) << 24) |
                ((a[offset + 1] & 0xff) << 16) |
                ((a[offset + 2] & 0xff) << 8) |
                (a[offset + 3] & 0xff);
    }

    public static long readUnsignedInt(DataInput dis) throws IOException{
        // The long mask keeps all 32 bits unsigned; -1 becomes 4294967295.
        return dis.readInt()&0xFFFFFFFFL;
    }

    public static void writeLongAt(long v, byte[] target, int offset) {
        target[offset] = (byte) (v >>> 56);
        target[offset + 1] = (byte) (v >>> 48);
        target[offset + 2] = (byte) (v >>> 40);
        target[offset + 3] = (byte) (v >>> 32);
        target[offset + 4] = (byte) (v >>> 24);
        target[offset + 5] = (byte) (v >>> 16);
        target[offset + 6] = (byte) (v >>> 8);
        target[offset + 7] = (byte) v;
    }

    public static long readLongAt(byte[] a, int offset) {
        // The low word is masked before adding. Unmasked, a low int of 0xFFFFFFFF would
        // sign-extend to -1 and subtract one from the result.
        return ((long) readIntAt(a, offset) << 32) + (readIntAt(a, offset + 4) & 0xffffffffL);
    }

    public static void copyBytes(byte[] src, byte[] dst, int offset) {
        // dst needs at least offset + src.length bytes.
        System.arraycopy(src, 0, dst, offset, src.length);
    }

    /**
     * Copies until end of stream without closing either stream, which the caller owns. Returns
     * false on the first IOException, after part of the data may already be written.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[4196];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }
}
