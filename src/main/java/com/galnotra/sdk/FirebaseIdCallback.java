package com.galnotra.sdk;

/**
 * Hears an id fetched for attribution (Firebase app instance id, install referrer, oaid); "" when
 * there is none.
 */
public interface FirebaseIdCallback {
    void onResult(String id);
}
