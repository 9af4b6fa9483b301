/*
 * Computes one-byte checksums with a shared ChecksumDigest, either over the first n bytes of a
 * buffer or over the header fields of a ChecksumInput.
 */
package sh.lilith.lilithchat.im.storage;

import sh.lilith.lilithchat.lib.util.ChecksumDigest;

public class ChecksumCalculator {

    private static ChecksumCalculator instance;

    private ChecksumDigest digest;

    private ChecksumCalculator() {}
    /**
     * Created lazily without locking; the single digest is reset at the start of each checksum
     * call.
     */
    public static ChecksumCalculator getInstance()
    {
        if(null == instance)
        {
            instance = new ChecksumCalculator();
            instance.digest = new ChecksumDigest();
        }
        return instance;
    }

    public byte checksum(byte[] stream, int n)
    {
        digest.reset();
        digest.update(stream,0,n);
        return digest.getValue();
    }

    public byte checksum(ChecksumInput input)
    {
        digest.reset();
        // Fields are fed in this fixed order and these widths; changing either changes every
        // checksum.
        digest.update((int)input.flags);
        digest.update(input.dataCrc);
        digest.update(input.offset);
        digest.update((short)input.length);
        return digest.getValue();
    }
}
