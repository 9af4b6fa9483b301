/*
 * Wraps React Native's Arguments factory and adds null-tolerant getters for maps coming from JS.
 * Each getter checks has() first, which treats a null map, a missing key and an explicit JS null
 * alike, so callers get false, 0, 0.0 or null instead of an exception. putValue is the place that
 * decides how a plain Java value is typed for JS, and RNConverter uses it for JSON scalars.
 */
package sh.lilith.lilithchat.react.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

/**
 * Builds maps for JS and reads maps from JS; a key that is absent or null reads as false, 0 or
 * null.
 */
public final class RNMapFactory {
    private RNMapFactory() {
    }

    public static WritableMap createMap() {
        return Arguments.createMap();
    }

    private static boolean has(ReadableMap map, String key) {
        // The isNull check gives an explicit JS null the same default as a missing key, instead of
        // passing it to a typed getter.
        return map != null && map.hasKey(key) && !map.isNull(key);
    }

    public static boolean getBoolean(ReadableMap map, String key) {
        return has(map, key) && map.getBoolean(key);
    }

    public static int getInt(ReadableMap map, String key) {
        return has(map, key) ? map.getInt(key) : 0;
    }

    public static double getDouble(ReadableMap map, String key) {
        return has(map, key) ? map.getDouble(key) : 0;
    }

    public static ReadableMap getMap(ReadableMap map, String key) {
        return has(map, key) ? map.getMap(key) : null;
    }

    public static WritableArray createArray() {
        return Arguments.createArray();
    }

    public static WritableMap createWritableMap() {
        return createMap();
    }

    public static WritableArray createWritableArray() {
        return createArray();
    }

    /** Puts a Java value under key by its type; other objects go in as their text. */
    public static void putValue(WritableMap map, String key, Object value) {
        if (value == null) {
            map.putNull(key);
        } else if (value instanceof Boolean) {
            map.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            map.putInt(key, ((Number) value).intValue());
        } else if (value instanceof Number) {
            map.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof ReadableMap) {
            map.putMap(key, (ReadableMap) value);
        } else if (value instanceof ReadableArray) {
            map.putArray(key, (ReadableArray) value);
        } else {
            // Strings and any other object, such as an enum constant or a Character, are sent as
            // their toString text.
            map.putString(key, value.toString());
        }
    }
}
