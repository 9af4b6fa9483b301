/*
 * Converts the chat server's JSON into React Native WritableMap and WritableArray values for JS,
 * and converts JS ReadableMap and ReadableArray values back into org.json objects. In the
 * JSON-to-JS direction, toWritableMap and toWritableArray call each other for nested objects and
 * arrays and turn JSONObject.NULL into a JS null. In the JS-to-JSON direction, values go through
 * the bridge's toHashMap or toArrayList and then the private toJson, which rebuilds the nested
 * Maps and Lists. A null input gives an empty map or array in the first direction and null in the
 * second.
 */
package sh.lilith.lilithchat.react.util;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts between JSON (the chat server's answers) and the maps and arrays JS reads. */
public final class RNConverter {

    private RNConverter() {
    }

    public static WritableMap toWritableMap(JSONObject json) throws JSONException {
        WritableMap map = RNMapFactory.createMap();
        // A null object yields an empty map rather than null, so JS receives an object.
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toWritableArray((JSONArray) value));
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                // Scalars go through putValue. An Integer stays an int, while a Long such as
                // 5000000000 or any Double becomes a double, and strings go in as text.
                RNMapFactory.putValue(map, key, value);
            }
        }
        return map;
    }

    public static WritableArray toWritableArray(JSONArray json) throws JSONException {
        WritableArray array = RNMapFactory.createArray();
        if (json == null) {
            return array;
        }
        // Arrays use push methods instead of keyed puts, so the typing is done inline here. Only
        // Integer is pushed as an int, and every other Number, including Long, Short and Byte, is
        // pushed as a double.
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toWritableArray((JSONArray) value));
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    public static JSONObject toJSONObject(ReadableMap map) throws JSONException {
        // The cast holds because toJson turns any Map into a JSONObject, including nested ones.
        return map == null ? null : (JSONObject) toJson(map.toHashMap());
    }

    public static JSONArray toJSONArray(ReadableArray array) throws JSONException {
        return array == null ? null : (JSONArray) toJson(array.toArrayList());
    }

    /**
     * The array's values as plain Java objects (strings stay strings, numbers are doubles); an
     * array of strings only is a String[], as callers taking names cast it.
     */
    public static Object[] toArray(ReadableArray array) {
        // A null array is treated as empty, which falls through the loop and returns an empty
        // String[].
        List<Object> values = array == null ? new ArrayList<Object>() : array.toArrayList();
        for (Object value : values) {
            // The first value that is not a String makes the whole result a plain Object[]. For
            // example, ["a", 1.0] gives Object[], while ["a", "b"] gives String[].
            if (!(value instanceof String)) {
                return values.toArray();
            }
        }
        return values.toArray(new String[0]);
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys pass through String.valueOf, so a non-string key still becomes a valid JSON
                // name.
                json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return json;
        }
        if (value instanceof List) {
            JSONArray json = new JSONArray();
            for (Object item : (List<?>) value) {
                json.put(toJson(item));
            }
            return json;
        }
        // Java null becomes JSONObject.NULL, because JSONObject.put with null removes the key
        // instead of keeping it as null.
        return value == null ? JSONObject.NULL : value;
    }
}
