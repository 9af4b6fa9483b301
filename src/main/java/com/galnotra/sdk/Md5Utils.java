package com.galnotra.sdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex, and the time prefix and token that head an encoded request info.
 */
public class Md5Utils {

    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HexUtils.toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request time in seconds as 8 hex digits.
     */
    public static String getTimePrefix(long timestampMillis) {
        return String.format("%08x", timestampMillis / 1000);
    }

    /**
     * A 16-digit token from an MD5 hex digest: its middle half.
     */
    public static String encryptToken(String md5Hex) {
        if (md5Hex == null || md5Hex.length() < 24) {
            return "";
        }
        return md5Hex.substring(8, 24);
    }

    /**
     * The MD5 of a file's bytes, or "" when it can't be read.
     */
    public static String fileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return HexUtils.toHexString(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
