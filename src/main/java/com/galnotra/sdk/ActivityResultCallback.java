/*
 * Callback that receives whether an activity result succeeded, its request code and a data Bundle.
 */
package com.galnotra.sdk;

import android.os.Bundle;

public interface ActivityResultCallback {
    public void onResult(boolean isSucceed, int requestCode, Bundle data);
}
