package sh.lilith.lilithchat.lib.util;

import java.io.ByteArrayOutputStream;

/**
 * An in-memory output stream whose bytes can be read without a copy: getBuffer() holds size()
 * valid bytes.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {
    public ByteArrayBuffer(int initialSize) {
        super(initialSize);
    }

    public byte[] getBuffer() {
        return buf;
    }
}
