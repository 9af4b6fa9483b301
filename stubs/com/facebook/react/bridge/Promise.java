// Stand-in for React Native's Promise: how a native module answers a JS call (PromiseImpl records the answer).
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable throwable);
}
