/*
 * Single-method interface, so a lambda or method reference can implement it.
 */
package com.galnotra.sdk;

/**
 * 无参数无返回值的回调接口
 */
public interface VoidCallback {
    void execute();
}
