/*
 * Reads an integer from the read-only config bundle and accepts either a numeric value or numeric
 * text.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.config.SDKConfig;

/**
 * Reads single values of the SDK's configuration (the game's meta-data).
 */
public class ConfigReader {

    public static int getInt(String key, int defaultValue) {
        Object value = SDKConfig.getReadOnlyConfigBundle().get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text such as " 42 " is trimmed and parsed to 42; a missing key or text like "abc" gives
        // defaultValue.
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
