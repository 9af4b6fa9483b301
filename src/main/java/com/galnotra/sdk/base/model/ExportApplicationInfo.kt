/*
 * Exposes app, user and device details as computed properties that re-read the SDK runtime, device
 * utilities or context on every access, so values are current rather than captured at
 * construction. Only context is a constructor property, so the data class's equality and hashCode
 * compare context alone. Missing user or context values fall back to empty strings.
 */
package com.galnotra.sdk.base.model

import android.content.Context
import com.galnotra.sdk.UserSession
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.util.AppUtils
import com.galnotra.sdk.common.util.DeviceUtils

data class ExportApplicationInfo(val context: Context?) {

    val gameID: String
        get() {
            return SDKRuntime.getInstance().configParmsInfo.gameId
        }
    val appID: String
        get() {
            return SDKRuntime.getInstance().configParmsInfo.appId
        }

    val gmOpenId: String
        get() {
            // The as-cast throws ClassCastException if manager 0 is not a UserSession. A null user
            // or missing userInfo yields an empty string.
            val manager: UserSession =
                SDKRuntime.getInstance().getManager(0) as UserSession
            val user = manager.getUser()
            return if (user != null) {
                user.userInfo?.gmOpenId ?: ""
            } else ""
        }
    val packageName: String
        get() = SDKRuntime.getInstance().configParmsInfo.packName
    val channel: String
        get() = SDKRuntime.getInstance().configParmsInfo.channelId
    val androidId: String
        get() = DeviceUtils.getAndroidId(context)
    val googleAid: String
        get() = DeviceUtils.getGoogleAdId(context)
    val os: String
        get() = if (DeviceUtils.isHarmonyOS()) "harmony" else "android"
    val osVersion: String
        /**
         * 系统版本号
         */
        get() = DeviceUtils.getOSVersion()
    val appVersion: String
        /**
         * app的版本号
         */
        get() = AppUtils.getVersionName(context) ?: ""
    val deviceModel: String
        /**
         * 设备型号
         */
        get() = DeviceUtils.getDeviceModel()
    val language: String
        /**
         * 当前语言代码
         */
        get() {
            // With no context the locale cannot be read, so an empty string is returned; a null
            // code from the lookup also maps to empty.
            if (context != null) {
                val locale = context.applicationContext.resources.configuration.locale
                val lang = DeviceUtils.getLilithLanguageCode(locale)
                return lang ?: ""
            }

            return ""
        }

    val lilithId: String
        /**
         * 用户id
         */
        get() {
            return SDKRuntime.getInstance().queryCurrentUserInfo()?.lilithId ?: ""
        }


    val sdkServerRegion: String
        //当前用户所在的区域
        get() = SDKRuntime.getInstance().queryCurrentUserInfo()?.sdkServerRegion ?: ""

    /**
     * Reads every getter, so each call queries the runtime and device again.
     */
    override fun toString(): String {
        return "ExportApplicationInfo(context=$context, gameID='$gameID', appID='$appID', " +
                "gmOpenId='$gmOpenId', packageName='$packageName', channel='$channel', " +
                "androidId='$androidId', googleAid='$googleAid', os='$os', osVersion='$osVersion', " +
                "appVersion='$appVersion', deviceModel='$deviceModel', language='$language', " +
                "lilithId='$lilithId', sdkServerRegion='$sdkServerRegion')"
    }

    /**
     * Single-method callback that receives an instance; as a fun interface it accepts a Kotlin
     * lambda.
     */
    fun interface Callback {

        fun onResponse(exportApplicationInfo: ExportApplicationInfo)
    }

}
