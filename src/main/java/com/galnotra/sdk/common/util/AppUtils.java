package com.galnotra.sdk.common.util;

import android.content.Context;
import android.os.Bundle;

import com.galnotra.sdk.base.config.SDKConfig;

public class AppUtils {

    /**
     * A value of the game's configuration (its meta-data), or defaultValue when it is missing or
     * of another type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getConfigValue(Context context, String key, T defaultValue) {
        Bundle config = context == null ? null : SDKConfig.readMetaData(context);
        Object value = config == null ? null : config.get(key);
        if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
            return defaultValue;
        }
        return (T) value;
    }
}
