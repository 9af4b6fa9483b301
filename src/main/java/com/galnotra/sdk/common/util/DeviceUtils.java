package com.galnotra.sdk.common.util;

import android.os.Build;

public class DeviceUtils {

    /**
     * The device's preferred ABI, e.g. "arm64-v8a".
     */
    public static String retrieveDeviceAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }
}
