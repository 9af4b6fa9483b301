package com.galnotra.sdk.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.galnotra.sdk.GpuProbe;
import com.galnotra.sdk.base.SDKRuntime;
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

    /**
     * The device's system on chip, e.g. "SM8550"; the hardware name before Android 12.
     */
    public static String getSocInfo() {
        return Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE;
    }

    /**
     * The GPU's renderer name, read through an OpenGL context; "" when none can be made.
     */
    public static String getGPUInfo() {
        try {
            GpuProbe probe = new GpuProbe(SDKRuntime.getInstance().getApplicationContext());
            probe.initialize2();
            String renderer = probe.getRenderer();
            probe.terminate2();
            return renderer == null ? "" : renderer;
        } catch (Throwable e) {
            return "";
        }
    }
}
