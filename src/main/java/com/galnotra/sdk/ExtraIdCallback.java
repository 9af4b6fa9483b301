package com.galnotra.sdk;

/**
 * Hears whether the device's extra ids reached the log service.
 */
public interface ExtraIdCallback {
    void onSuccess();

    void onFailure();
}
