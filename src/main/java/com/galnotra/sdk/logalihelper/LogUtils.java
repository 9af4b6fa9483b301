/*
 * Small helpers for the log layer: event time and name formatting, a launch flag, a random nonce,
 * and once-only markers kept in a private preference file named after the package.
 * shouldReportInstall and markInstallReported work as a pair: the first stays true until the
 * second has written the flag. readBooleanConfig goes through AppUtils.getConfigValue, so a
 * meta-data value that isn't a Boolean gives the default.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.logalihelper.helper.ParametersHelper;
import com.galnotra.sdk.logalihelper.utils.LoggerAppUtils;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

public class LogUtils {

    private static final String KEY_INSTALL = "llhsls_install_reported", KEY_ANDROID_ID = "llhsls_android_id";

    /**
     * Starts true, and is volatile so that a value set on one thread is seen by the others.
     */
    private static volatile boolean appLaunch = true;

    public static String getEventTime() {
        return LoggerAppUtils.getUTCTimeStr();
    }

    public static void setAppLaunchFlag(boolean launch) {
        appLaunch = launch;
    }

    public static boolean isAppLaunch() {
        return appLaunch;
    }

    private static SharedPreferences extraPreferences(Context context) {
        // Mode 0 is MODE_PRIVATE; the file name includes the package name, so each app has its own
        // file.
        return context.getSharedPreferences(String.format(Locale.US, "%s.lilith.alilogger.extra", context.getPackageName()), 0);
    }

    /**
     * The extra ids go out once per Android id: again only when the id the game set has changed.
     */
    public static boolean shouldReportExtraId(Context context) {
        String reported = extraPreferences(context).getString(KEY_ANDROID_ID, null);
        // Compares the stored id with the Android id currently set in ParametersHelper; having no
        // stored id counts as a change.
        return reported == null || !reported.equals(ParametersHelper.getInstance().getAndroidId());
    }

    public static boolean shouldReportInstall(Context context) {
        // A null context gives false, so no install report is asked for without one.
        return context != null && !extraPreferences(context).getBoolean(KEY_INSTALL, false);
    }

    public static void markInstallReported(Context context) {
        extraPreferences(context).edit().putBoolean(KEY_INSTALL, true).apply();
    }

    public static String formatEventName(String eventName) {
        return LoggerAppUtils.replaceChar(eventName);
    }

    public static String processCustomContent(String content) {
        return TextUtils.isEmpty(content) ? "" : LoggerAppUtils.replaceCharSpaces(content);
    }

    public static String mapToJson(HashMap<String, String> map) {
        // A null map gives "" rather than "{}".
        return map == null ? "" : new JSONObject(map).toString();
    }

    public static String createNonce() {
        // 8 random bytes, each printed as two lowercase hex digits, give a 16-character nonce;
        // %02x prints a byte in unsigned form, so -1 becomes "ff".
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder nonce = new StringBuilder();
        for (byte b : bytes) {
            nonce.append(String.format(Locale.US, "%02x", b));
        }
        return nonce.toString();
    }

    public static boolean readBooleanConfig(Context context, String key, boolean defaultValue) {
        return AppUtils.getConfigValue(context, key, defaultValue);
    }
}
