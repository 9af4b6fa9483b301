// Stand-in for React Native's ReadableArray: an array JS handed to native code, read by typed getters.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    boolean isNull(int index);

    ReadableType getType(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    /** Plain Java values: nested maps become HashMaps, arrays ArrayLists. */
    ArrayList<Object> toArrayList();
}
