/*
 * Static readers for board and hardware names: two come from android.os.Build and two from system
 * properties through SystemPropertiesReader. Unlike DeviceUtils.getSocInfo, these return the
 * values as read, with no fallback.
 */
package com.galnotra.sdk.logalihelper;

import android.os.Build;

import com.galnotra.sdk.SystemPropertiesReader;

/**
 * The board and hardware names the device reports.
 */
public class DeviceInfo {

    public static String getProductBoard() {
        return Build.BOARD;
    }

    public static String getBoardPlatform() {
        return SystemPropertiesReader.INSTANCE.getSystemProperty("ro.board.platform");
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getBootHardware() {
        return SystemPropertiesReader.INSTANCE.getSystemProperty("ro.boot.hardware");
    }
}
