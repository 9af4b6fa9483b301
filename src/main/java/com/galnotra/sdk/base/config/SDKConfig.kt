/*
 * init copies the application meta-data bundle, parses the fields the SDK uses into a fresh
 * ConfigParmsInfo, and then replaces configParams with it. Readers therefore see either the
 * defaults or a fully built value. The raw bundle stays in readOnlyConfigBundle for getEnvId and
 * isPublication, which read it on each call. context is lateinit, so reading it before init
 * throws.
 */
package com.galnotra.sdk.base.config

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.galnotra.sdk.base.model.ConfigParmsInfo
import com.galnotra.sdk.common.constant.Constants

/**
 * The SDK's configuration: the game's application meta-data (its manifest), read once by init.
 * The account server's hosts come from "lilith_sdk_host" (comma-separated; an entry may carry a
 * scheme and port, e.g. "http://127.0.0.1:8080", so a run can point it at this machine).
 */
object SDKConfig {
    const val KEY_HOST = "lilith_sdk_host"
    const val KEY_APP_ID = "lilith_sdk_app_id"
    const val KEY_GAME_ID = "lilith_sdk_game_id"
    const val KEY_CHANNEL_ID = "lilith_sdk_channel_id"
    const val KEY_FAU_URL = "lilith_sdk_fau_url"
    const val KEY_DEVICE_SCORE_URL = "lilith_sdk_device_score_url"
    const val KEY_CAPTCHA_URL = "lilith_sdk_captcha_url"
    const val KEY_CAPTCHA_APP_ID = "lilith_sdk_captcha_app_id"
    const val KEY_IPV6_URL = "lilith_sdk_ipv6_url"
    const val KEY_GOOGLE_CLIENT_ID = "lilith_sdk_google_client_id"
    const val KEY_TERM_URL = "lilith_sdk_term_url"
    const val KEY_PRIVACY_URL = "lilith_sdk_privacy_url"

    /**
     * Until init runs this is an empty ConfigParmsInfo.
     */
    @JvmStatic
    var configParams = ConfigParmsInfo()

    @JvmStatic
    var readOnlyConfigBundle = Bundle()

    @JvmStatic
    lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        // Falls back to the context that was passed in if applicationContext is null.
        this.context = context.applicationContext ?: context
        // Copied into a new Bundle, so later reads use this snapshot rather than the bundle held
        // by the application info.
        readOnlyConfigBundle = Bundle(readMetaData(this.context))
        val info = ConfigParmsInfo()
        info.setPackName(this.context.packageName)
        // get(...)?.toString() accepts ids written in the manifest as either numbers or strings; a
        // missing key becomes an empty string.
        info.setAppId(readOnlyConfigBundle.get(KEY_APP_ID)?.toString() ?: "")
        info.setGameId(readOnlyConfigBundle.get(KEY_GAME_ID)?.toString() ?: "")
        info.setChannelId(readOnlyConfigBundle.get(KEY_CHANNEL_ID)?.toString() ?: "")
        info.setSDKDebug(readOnlyConfigBundle.getBoolean(Constants.ConfigConstants.KEY_INFO_SDK_IS_DEBUG, false))
        // Example: " a, b ,,c" gives [a, b, c]. An empty or missing value gives an empty list and
        // leaves sdkHostUrl unset; otherwise the first entry becomes the default host.
        val hosts = readOnlyConfigBundle.getString(KEY_HOST, "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        info.setSdkHostList(hosts)
        if (hosts.isNotEmpty()) {
            info.setSdkHostUrl(hosts[0])
        }
        // Unlike the other fields, a missing log level is stored as null rather than an empty
        // string.
        info.setSlsLogLevel(readOnlyConfigBundle.get(Constants.ConfigConstants.KEY_INFO_SDK_REPORT_LOG_LEVEL)?.toString())
        info.setFauUrl(readOnlyConfigBundle.getString(KEY_FAU_URL, ""))
        info.setDeviceScoreUrl(readOnlyConfigBundle.getString(KEY_DEVICE_SCORE_URL, ""))
        info.setCaptchaUrl(readOnlyConfigBundle.getString(KEY_CAPTCHA_URL, ""))
        info.setCaptchaAppId(readOnlyConfigBundle.get(KEY_CAPTCHA_APP_ID)?.toString() ?: "")
        info.setIpv6Url(readOnlyConfigBundle.getString(KEY_IPV6_URL, ""))
        info.setGoogleClientId(readOnlyConfigBundle.getString(KEY_GOOGLE_CLIENT_ID, ""))
        info.setTermUrl(readOnlyConfigBundle.getString(KEY_TERM_URL, ""))
        info.setPrivacyUrl(readOnlyConfigBundle.getString(KEY_PRIVACY_URL, ""))
        configParams = info
    }

    @JvmStatic
    fun readMetaData(context: Context): Bundle {
        // Uses the metaData already on the context's applicationInfo when present. Otherwise it
        // asks the package manager, and any failure or missing meta-data gives an empty Bundle.
        context.applicationInfo?.metaData?.let { return it }
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
        } catch (e: Exception) {
            Bundle()
        }
    }

    @JvmStatic
    fun getEnvId(): String = readOnlyConfigBundle.get(Constants.ConfigConstants.KEY_INFO_SDK_ENV_ID)?.toString() ?: ""

    @JvmStatic
    fun isPublication(): Boolean =
        readOnlyConfigBundle.getBoolean(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_PUBLICATION, false)
}
