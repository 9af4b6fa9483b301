// Stand-in for React Native's NoSuchKeyException: a typed getter asked for a key the map lacks (or holds null under).
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String key) {
        super(key);
    }
}
