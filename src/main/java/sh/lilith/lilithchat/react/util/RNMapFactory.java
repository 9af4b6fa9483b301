package sh.lilith.lilithchat.react.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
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
}
