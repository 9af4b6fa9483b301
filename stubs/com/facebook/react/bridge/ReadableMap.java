// Stand-in for React Native's ReadableMap: a map JS handed to native code, read by typed getters.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    ReadableType getType(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    /** Plain Java values: nested maps become HashMaps, arrays ArrayLists. */
    HashMap<String, Object> toHashMap();
}
