/*
 * Stores Serializable objects in the SharedPreferences file named SP_NAME. put Java-serializes the
 * object and saves the bytes as an uppercase hex string; get decodes the hex and deserializes it.
 * The shared static prefs is set only by the constructor, which runs lazily inside getInstance.
 * put calls getInstance itself, while get and clear are instance methods, so prefs is already set
 * when they run. Both conversion helpers are public and static.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/*
 * SharedPreference 缓存逻辑，支持存放可序列化对象
 * 用法：
 * SpCache.put("key", "value");
 * SpCache.getInstance().get("key");
 */

public class SpCache {
    /**
     * Used both as the preferences file name and as the only key clear() removes.
     */
    public static final String SP_NAME = "sp_name";
    public static SpCache instance;
    /**
     * Null until the first SpCache is constructed.
     */
    public static SharedPreferences prefs = null;

    /**
     * This constructor sets the static prefs that put() relies on. put() therefore calls
     * getInstance() before using it.
     */
    public SpCache() {
        prefs = SDKRuntime.getInstance().getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for null input and "" for an empty array. Otherwise each byte becomes two
     * uppercase hex digits, for example {10, -1} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        String s = null;
        if (bytes == null) {
            return s;
        } else if (bytes.length == 0) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer(bytes.length);

            for (int i = 0; i < bytes.length; ++i) {
                // Masking with 255 turns a negative byte such as -1 into 255. toHexString then
                // yields "ff" rather than "ffffffff".
                String strHex = Integer.toHexString(bytes[i] & 255);
                if (strHex.length() < 2) {
                    // Pads single-digit values, so 10 becomes "0A" and every byte takes exactly
                    // two characters.
                    sb.append(0);
                }

                sb.append(strHex.toUpperCase());
            }

            return sb.toString();
        }
    }

    /**
     * 指定key,以及将要存放的object,一次性存放进SharedPreferences
     */
    public static void put(String key, Object objectToSave) {
        try {
            SharedPreferences.Editor editor;
            getInstance();
            editor = prefs.edit();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(objectToSave);

            editor.putString(key, bytesToHex(baos.toByteArray()));
            // commit writes synchronously, and its boolean result is ignored. If serialization
            // fails, for example with NotSerializableException, nothing is written.
            editor.commit();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static SpCache getInstance() {
        // 只有在instance 为空时,才需要进入创建
        if (instance == null) {
            // 第一次创建时加锁，避免重复创建
            synchronized (SpCache.class) {
                if (instance == null) {
                    instance = new SpCache();
                }
            }
        }
        return instance;
    }

    /**
     * Input is trimmed and upper-cased first, so lowercase hex is accepted. An odd length or any
     * non-hex character returns null, and null input throws.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = null;
        hex = hex.toUpperCase().trim();
        if (hex.length() % 2 != 0) {
            return bytes;
        } else {
            bytes = new byte[hex.length() / 2];

            for (int i = 0; i < hex.length(); ++i) {
                char ch = hex.charAt(i);
                int high;
                if (ch >= '0' && ch <= '9') {
                    high = ch - 48;
                } else {
                    if (ch < 'A' || ch > 'F') {
                        return null;
                    }

                    // For letters, 'A' (65) minus 55 gives 10. "1F", for instance, decodes to
                    // 1*16+15 = 31.
                    high = ch - 7 - 48;
                }

                // The pre-increment consumes the second digit of the pair. The loop's own ++i then
                // moves to the next pair, and i/2 (for example 1/2 = 0) indexes the pair.
                ch = hex.charAt(++i);
                int low;
                if (ch >= '0' && ch <= '9') {
                    low = ch - 48;
                } else {
                    if (ch < 'A' || ch > 'F') {
                        return null;
                    }

                    low = ch - 7 - 48;
                }

                bytes[i / 2] = (byte) (high * 16 + low);
            }

            return bytes;
        }
    }

    /**
     * 指定key值,一次性从SharedPreferences中取出对应的value
     */
    public Object get(String key) {
        try {
            // Relies on prefs already being set, which holds once an instance exists.
            if (prefs.contains(key)) {
                String hexValue = prefs.getString(key, "");

                if (TextUtils.isEmpty(hexValue))
                    return null;
                byte[] decode = hexToBytes(hexValue);
                ByteArrayInputStream bais = new ByteArrayInputStream(decode);
                ObjectInputStream ois = new ObjectInputStream(bais);
                return ois.readObject();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // A missing key, an empty stored value and a read or deserialization error all return
        // null, so callers cannot tell them apart.
        return null;
    }

    /**
     * 移除 sp 中键为 SP_NAME 的数据
     */
    public void clear() {
        // Removes only the entry whose key is SP_NAME. Values stored by put under other keys
        // remain.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SP_NAME);
        editor.commit();
    }
}
