package com.galnotra.sdk.base;

import android.os.Build;

import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.common.constant.Constants.HttpsConstants;

import java.util.Locale;
import java.util.Map;

/**
 * Adds the parameters every request to the account server carries.
 */
public class HandlerHelper {

    /**
     * Fills in missing keys in place and returns the same map, so any value the caller already set
     * is kept: a caller's lang "vi" stays even when the device language is "en". The identifier
     * step runs last, and it overwrites the Android id, device id and install id keys with put.
     */
    public Map<String, String> processParams(Map<String, String> params) {
        ConfigParmsInfo config = SDKRuntime.getInstance().getConfigParmsInfo();
        putIfAbsent(params, HttpsConstants.ATTR_APP_ID, config.getAppId());
        putIfAbsent(params, HttpsConstants.ATTR_GAME_ID, config.getGameId());
        putIfAbsent(params, HttpsConstants.ATTR_CHANNEL_ID, config.getChannelId());
        putIfAbsent(params, HttpsConstants.ATTR_PKG_NAME, SDKRuntime.getInstance().getPackageName());
        putIfAbsent(params, HttpsConstants.ATTR_LANG, Locale.getDefault().getLanguage());
        putIfAbsent(params, HttpsConstants.ATTR_PLAT_TYPE, "android");
        putIfAbsent(params, HttpsConstants.ATTR_OS_VERSION, Build.VERSION.RELEASE);
        putIfAbsent(params, HttpsConstants.ATTR_DEVICE_MODEL, Build.MODEL);
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        return params;
    }

    /**
     * A null value is skipped, so a config without an app id adds no key at all rather than one
     * mapped to null.
     */
    private static void putIfAbsent(Map<String, String> params, String key, String value) {
        if (value != null && !params.containsKey(key)) {
            params.put(key, value);
        }
    }
}
