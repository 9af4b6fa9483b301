package com.galnotra.sdk.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import com.galnotra.sdk.GpuProbe;
import com.galnotra.sdk.LocaleUtils;
import com.galnotra.sdk.SystemPropertiesReader;
import com.galnotra.sdk.base.SDKRuntime;

import java.util.Locale;

public class DeviceUtils {

    /**
     * The device's preferred ABI, e.g. "arm64-v8a".
     */
    public static String retrieveDeviceAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }

    private static String gpuInfo;

    /**
     * The SoC the device names (Android 12+ Build.SOC_*, else the board platform property).
     */
    public static String getSocInfo() {
        if (Build.VERSION.SDK_INT >= 31 && !Build.UNKNOWN.equals(Build.SOC_MODEL)) {
            return Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
        }
        String platform = SystemPropertiesReader.INSTANCE.getSystemProperty("ro.board.platform");
        return platform == null ? "" : platform;
    }

    /**
     * The GL renderer's name, probed once with GpuProbe; "" where the device has no GLES.
     */
    public static synchronized String getGPUInfo() {
        if (gpuInfo == null) {
            gpuInfo = "";
            try {
                GpuProbe probe = new GpuProbe(SDKRuntime.getInstance().getApplicationContext());
                probe.initialize();
                gpuInfo = probe.getRenderer() == null ? "" : probe.getRenderer();
                probe.terminate();
            } catch (Throwable e) {
                // no GLES on this device (or no native GL at all, as on the JVM)
            }
        }
        return gpuInfo;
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

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * HarmonyOS names its platform version in the system properties.
     */
    public static boolean isHarmonyOS() {
        return !TextUtils.isEmpty(SystemPropertiesReader.INSTANCE.getSystemProperty("hw_sc.build.platform.version"));
    }

    public static String getLilithLanguageCode(Locale locale) {
        return LocaleUtils.toLangCode(locale);
    }
}
