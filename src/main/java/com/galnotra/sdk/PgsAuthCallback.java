package com.galnotra.sdk;

import android.os.Bundle;

/**
 * Receives the Google Play Games server auth code (extra "auth_code", "player_id").
 */
public interface PgsAuthCallback {
    void pagsResponse(boolean success, int error, Bundle extra);
}
