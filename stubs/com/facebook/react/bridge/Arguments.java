// Stand-in for React Native's Arguments: makes the Java-held maps and arrays passed between native code and JS.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
