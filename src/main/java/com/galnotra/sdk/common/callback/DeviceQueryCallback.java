package com.galnotra.sdk.common.callback;

/**
 * Hears whether this device's id is already registered (queryDeviceIdIsRegister); code -1 when the
 * query could not be made.
 */
public interface DeviceQueryCallback {
    void onResult(boolean registered, int code);
}
