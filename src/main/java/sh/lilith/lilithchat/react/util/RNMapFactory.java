package sh.lilith.lilithchat.react.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;

import sh.lilith.lilithchat.react.ReactMappable;

/**
 * Makes the maps and arrays handed to JS, and reads typed values from maps JS hands over. The
 * create methods return null when the bridge can make no map; a getter returns 0, false or null
 * when the map or the key is missing.
 */
public class RNMapFactory {

    public static WritableMap createMap() {
        try {
            return Arguments.createMap();
        } catch (Throwable e) {
            return null;
        }
    }

    public static WritableArray createArray() {
        try {
            return Arguments.createArray();
        } catch (Throwable e) {
            return null;
        }
    }

    public static WritableMap createWritableMap() {
        return createMap();
    }

    public static WritableArray createWritableArray() {
        return createArray();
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

    /** Puts value under key with the type it has: numbers, text, maps, arrays, JSON, or null. */
    public static void putValue(WritableMap map, String key, Object value) {
        if (value == null) {
            map.putNull(key);
        } else if (value instanceof Boolean) {
            map.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            map.putInt(key, ((Number) value).intValue());
        } else if (value instanceof Number) {
            map.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof ReactMappable) {
            map.putMap(key, ((ReactMappable) value).toWritableMap());
        } else if (value instanceof ReadableMap) {
            map.putMap(key, (ReadableMap) value);
        } else if (value instanceof ReadableArray) {
            map.putArray(key, (ReadableArray) value);
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            WritableMap child = createMap();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                putValue(child, name, json.opt(name));
            }
            map.putMap(key, child);
        } else if (value instanceof JSONArray || value instanceof Collection) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : null;
            WritableArray array = createArray();
            if (items != null) {
                for (Object item : items) pushValue(array, item);
            } else {
                JSONArray json = (JSONArray) value;
                for (int i = 0; i < json.length(); i++) pushValue(array, json.opt(i));
            }
            map.putArray(key, array);
        } else if (value == JSONObject.NULL) {
            map.putNull(key);
        } else {
            map.putString(key, value.toString());
        }
    }

    private static void pushValue(WritableArray array, Object value) {
        // Each item goes through putValue in a one-entry map, then moves into the array.
        WritableMap holder = createMap();
        putValue(holder, "v", value);
        switch (holder.getType("v")) {
            case Null: array.pushNull(); break;
            case Boolean: array.pushBoolean(holder.getBoolean("v")); break;
            case Number: array.pushDouble(holder.getDouble("v")); break;
            case String: array.pushString(holder.getString("v")); break;
            case Map: array.pushMap(holder.getMap("v")); break;
            default: array.pushArray(holder.getArray("v")); break;
        }
    }
}
