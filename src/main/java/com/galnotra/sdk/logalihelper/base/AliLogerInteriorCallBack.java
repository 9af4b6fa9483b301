package com.galnotra.sdk.logalihelper.base;

/**
 * Hears whether one log reached the log service.
 */
public interface AliLogerInteriorCallBack {
    void onSuccess();

    void onFailure();
}
