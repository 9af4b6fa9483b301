/*
 * Hashes either a byte array or a file with MD5 and formats the digest with toHex. The file is
 * streamed in 8 KiB chunks. Both overloads get their digest from newDigest, and compute simply
 * returns the file hash.
 */
package sh.lilith.lilithchat.lib.downloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a buffer or a file as 32 lower-case hex digits, leading zeros kept; null when it can't
 * be read.
 */
public final class FileHashes {

	private FileHashes() {
	}

	public static String md5(byte[] data) {
		if (data == null) {
			return null;
		}
		MessageDigest digest = newDigest();
		digest.update(data);
		return toHex(digest.digest());
	}

	public static String md5(String path) {
		if (path == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			MessageDigest digest = newDigest();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				digest.update(buf, 0, n);
			}
			return toHex(digest.digest());
		} catch (IOException e) {
			return null;
		} finally {
			// The stream is closed whether hashing finished or failed, and a close error is
			// dropped so it can't replace the hash or null being returned.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/** The hash a bundle's meta gives for its files. */
	public static String compute(String path) {
		return md5(path);
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a digest every Java platform must provide, so its absence is thrown as an
			// unchecked error rather than returned as null.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte gives two hex digits, high nibble first. Masking with 0xf after the shift
			// removes sign extension, so byte -1 (0xff) gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
