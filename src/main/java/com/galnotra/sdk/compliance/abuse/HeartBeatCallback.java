/*
 * Receives the HeartBeatType that a heart-beat answer maps to.
 */
package com.galnotra.sdk.compliance.abuse;

public interface HeartBeatCallback {
    void onResult(HeartBeatType type);
}
