/*
 * Callback that reports a single integer error code.
 */
package com.galnotra.sdk;

public interface StatusCallback {

    void onStatus(int errorCode);
}
