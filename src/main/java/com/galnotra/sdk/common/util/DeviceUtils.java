package com.galnotra.sdk.common.util;

import android.os.Build;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceUtils {

    /**
     * The device's preferred ABI, e.g. "arm64-v8a".
     */
    public static String retrieveDeviceAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * The Google advertising id, or "" where Play services can't give one. Blocks: call it off the
     * main thread.
     */
    public static String getGoogleAdId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return info == null || info.getId() == null ? "" : info.getId();
        } catch (Exception e) {
            return "";
        }
    }
}
