package com.galnotra.sdk.logalihelper;

import android.util.Log;

import com.galnotra.sdk.Md5Utils;

/**
 * Signs the token request: an MD5 over its fields in the fixed order app id, channel id, lang,
 * nonce, os type, sdk version.
 */
public class SignHelper {

    private static final SignHelper instance = new SignHelper();

    public static SignHelper getInstance() {
        return instance;
    }

    public String sign(String appId, String channelId, String lang, String nonce, String osType, String sdkVersion, boolean debug) {
        String text = "app_id=" + appId + "&channel_id=" + channelId + "&lang=" + lang
                + "&nonce_str=" + nonce + "&os_type=" + osType + "&version=" + sdkVersion;
        if (debug) {
            Log.d("ali_sls_dyc", "sign " + text);
        }
        return Md5Utils.md5(text);
    }
}
