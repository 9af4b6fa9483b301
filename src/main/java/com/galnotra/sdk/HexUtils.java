/*
 * Converts bytes to and from lowercase hex text, and uses that to keep Java-serialized objects as
 * strings in a private shared preferences file. saveObject serializes the object, hex-encodes it
 * and stores it under the key, and readObject reverses those steps. An object saved this way can
 * be read back only while its class still deserializes.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Hex text of bytes, and serializable objects kept as hex text in shared preferences.
 */
public class HexUtils {

    public static final String SP_NAME = "com.galnotra.lilithsdk.objects";

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff maps a negative byte into 0..255, so -1 becomes "ff" and not a
            // sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] fromHexString(String hex) {
        // Two characters make one byte, and an odd trailing character is ignored: "abc" gives the
        // single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static boolean saveObject(Context context, String key, Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            // apply writes to disk in the background, so true means the value is in the in-memory
            // preferences, not that it is on disk yet.
            prefs(context).edit().putString(key, toHexString(bytes.toByteArray())).apply();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Object readObject(Context context, String key) {
        String hex = prefs(context).getString(key, null);
        if (hex == null) {
            return null;
        }
        // Bad hex throws inside this try as well, so corrupt text, like any failure to
        // deserialize, gives null, the same as a missing key.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(fromHexString(hex)))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
