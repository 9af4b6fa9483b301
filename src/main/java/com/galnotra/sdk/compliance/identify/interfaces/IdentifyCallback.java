/*
 * Hears how a real-name check ended: success, or an error code and message.
 */
package com.galnotra.sdk.compliance.identify.interfaces;

public interface IdentifyCallback {
    void onSuccess();

    void onFailure(int errCode, String errMsg);
}
