package com.galnotra.sdk;

import android.os.Bundle;

/**
 * A result callback for the managers' invoke calls (e.g. "queryItems"), answered through
 * onCallback.
 */
public abstract class SDKRemoteCallback implements ActivityResultCallback {

    public abstract void onCallback(boolean success, int code, Bundle data);

    @Override
    public void onResult(boolean isSucceed, int requestCode, Bundle data) {
        onCallback(isSucceed, requestCode, data);
    }
}
