package com.galnotra.sdk;

/**
 * A button of the saved-account picker was pressed with this record selected.
 */
public interface ResultCallback3 {
    void onResult(LoginRecord record);
}
