/*
 * Static helpers that read the game's meta-data configuration and the app's own package info and
 * locale, and pass a few device and runtime values through from DeviceUtils and SDKRuntime. Both
 * getConfigValue overloads read the Bundle from SDKConfig.readMetaData and fall back to the given
 * default on a null context, a missing key or a value of the wrong type. getSDKVersionName builds
 * on them, and the version getters build on getPackageInfo. Nothing is cached, so each call reads
 * the meta-data or the package manager again.
 */
package com.galnotra.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;

import java.util.Locale;

import com.galnotra.sdk.base.config.SDKConfig;

public class AppUtils {

    /**
     * A value of the game's configuration (its meta-data), or defaultValue when it is missing or
     * of another type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getConfigValue(Context context, String key, T defaultValue) {
        // A null context skips the read, so the default comes back.
        Bundle config = context == null ? null : SDKConfig.readMetaData(context);
        Object value = config == null ? null : config.get(key);
        // The type check uses the default's runtime class: with a Boolean default, an Integer
        // stored under the key is refused and the default returned. A null default skips the check
        // and returns whatever is stored.
        if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
            return defaultValue;
        }
        return (T) value;
    }

    /**
     * The same read, but the check uses the given class, so a null default is still type-checked.
     * A missing key gives a null value, which fails isInstance and returns the default.
     */
    public static <T> T getConfigValue(Context context, String key, Class<T> type, T defaultValue) {
        Bundle config = context == null ? null : SDKConfig.readMetaData(context);
        Object value = config == null ? null : config.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    /**
     * The locale the app's resources are shown in.
     */
    public static Locale getAppLocale(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        // The first entry of the resources' locale list, which is the highest-priority one.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * The SDK's version as the game's configuration names it ("lilith_sdk_version_name").
     */
    public static String getSDKVersionName(Context context) {
        // The Object default accepts any stored type, so a version stored as a number comes back
        // in its string form; a missing key gives "".
        Object version = getConfigValue(context, Constants.ConfigConstants.KEY_INFO_SDK_VERSION_NAME, (Object) "");
        return String.valueOf(version);
    }

    public static String getInstallId() {
        return SDKRuntime.getInstance().getInstallId();
    }

    public static String getSocInfo() {
        return DeviceUtils.getSocInfo();
    }

    public static String getGPUInfo() {
        return DeviceUtils.getGPUInfo();
    }

    /**
     * Whether an app with this package name is installed on the device.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 because only whether the package exists matters; NameNotFoundException is
            // the "not installed" answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The game's channel (config "lilith_sdk_channel_id").
     */
    public static String getChannelID(Context context) {
        return SDKRuntime.getInstance().getConfigParmsInfo().getChannelId();
    }

    public static long getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package info can't be read.
        return info == null ? 0 : info.getLongVersionCode();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Any failure, including the NullPointerException from a null context, gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
