/*
 * Maps an internal report name to a per-channel event name and token taken from a ConfigParmsInfo,
 * and obtains and caches device identifiers and attribution strings. The oaid and the Firebase id
 * are read from an in-memory field, then from SharedPreferences. If both are empty, a
 * preference-change listener waits for a later saveOaid or saveFirebaseId write and passes that
 * value to the callback. The install referrer comes from its own preference file or is fetched
 * from the Install Referrer service and saved. Two methods call a proxy class loaded by
 * reflection, and only when the SDK is not in foreign mode.
 */
package com.galnotra.sdk

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Pair
import androidx.lifecycle.MutableLiveData
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.galnotra.sdk.base.model.ConfigParmsInfo
import com.galnotra.sdk.common.util.AppUtils
import com.galnotra.sdk.common.util.LLog
import org.json.JSONObject

object ReportUtil {
    const val TAG = "ReportUtil"

    const val INSTALL_REFERRER_KEY = "install_referrer"
    const val FIREBASE_ID_KEY = "firebase_id"
    const val FIREBASE_TOKEN_PREFS = "lilith_fireBase_Token"
    const val TOKEN_KEY = "token"

    const val ADJUST_ADID_PREFS = "lilith_adjust_adid"
    const val ADID_KEY = "adid"
    const val OAID_KEY = "oaid"
    const val MSA_OAID_KEY = "msa_oaid"

    const val PURCHASE_EVENT = "purchase"
    /**
     * Empty means not yet loaded. Once set, fetchInstallReferrer answers from here without reading
     * preferences or connecting to the service.
     */
    private var installReferrerCache: String = ""
    /**
     * Filled by fetchOaid from storage or by its listener. While empty, every fetchOaid call reads
     * the preferences again.
     */
    private var oaid: String = ""
    /**
     * Filled by fetchFirebaseId from storage or by its listener. While empty, every
     * fetchFirebaseId call reads the preferences again.
     */
    private var firebaseId: String = ""
    /** SharedPreferences holds its change listeners weakly; a listener still waiting is kept here. */
    private val waitingListeners =
        java.util.Collections.synchronizedSet(HashSet<SharedPreferences.OnSharedPreferenceChangeListener>())
    var liveData = MutableLiveData<String>()

    /**
     * Blank means not yet resolved. An empty or failed lookup leaves it blank, so the next call
     * queries the provider again.
     */
    private var facebookAttributionCache: String = ""

    /**
     * Returns the pair (event name, token), and only type 2 can set a token. Any other unlisted
     * type passes reportName through unchanged. Types 4 and 14 fall back to reportName when no
     * mapping exists, but type 3 falls back to an empty name. For example, an unmapped "login"
     * gives ("login", "") for type 4 and ("", "") for type 3. Any exception gives ("", "").
     */
    @JvmStatic
    fun getRealEventName(
        info: ConfigParmsInfo?,
        reportName: String,
        type: Int
    ): Pair<String, String> {
        var resultEvent = ""
        var resultToken = ""
        try {
            when (type) {
                2 -> {
                    var tokenAlias: Map<String, String?>?

                    if (reportName.equals(PURCHASE_EVENT, ignoreCase = true)) {
                        tokenAlias = info?.getAdjustReportJsonInfoMap()?.findCaseInsensitiveValue(
                            key = reportName,
                            fallback = null
                        )
                        // With no matching entry, both results stay empty.
                        if (tokenAlias != null) {
                            resultEvent = tokenAlias["alias"].toString()
                            resultToken = tokenAlias["token"].toString()
                        }
                    } else {
                        tokenAlias = info?.getAdjustReportJsonInfoMap()?.get(reportName)
                        if (tokenAlias != null) {
                            resultEvent = tokenAlias["alias"].toString()
                            resultToken = tokenAlias["token"].toString()
                        }
                    }
                    LLog.d("ReportCenter", "adjust eventName $resultEvent, token $resultToken")
                }

                3 -> {
                    resultEvent = resolveEventName(
                        map = info?.getAppFlyerReportMap(),
                        event = reportName,
                        fallback = ""
                    )
                    LLog.d("ReportCenter", "appsflyer eventName $resultEvent, token $resultToken")
                }

                4 -> {
                    resultEvent = resolveEventName(
                        map = info?.getFireBaseReportJsonInfoMap(),
                        event = reportName,
                        fallback = reportName
                    )
                    LLog.d("ReportCenter", "firebase eventName $resultEvent, token $resultToken")
                }

                14 -> {
                    resultEvent = resolveEventName(
                        map = info?.getKuaishouReportMap(),
                        event = reportName,
                        fallback = reportName
                    )
                    LLog.d("ReportCenter", "kuaishou eventName $resultEvent, token $resultToken")
                }

                else -> resultEvent = reportName
            }
        } catch (e: Exception) {
            // Both values are reset because resultEvent may already have been set before the
            // exception was thrown.
            LLog.reportErrorLog("ReportCenter", "getRealName fail $e")
            resultEvent = ""
            resultToken = ""
        }
        return Pair(resultEvent, resultToken)
    }

    /**
     * Returns the value of the first key equal to key ignoring case, or fallback when no key
     * matches. If several keys differ only by case, the map's iteration order decides which one is
     * returned.
     */
    private fun <T : Any> Map<String, T>.findCaseInsensitiveValue(key: String, fallback: T?): T? {
        val filteredMap = filterKeys { it.equals(key, ignoreCase = true) }
        return filteredMap.values.firstOrNull() ?: fallback
    }

    private fun resolveEventName(
        map: Map<String, String>?,
        event: String,
        fallback: String
    ): String {
        // A null map, or no matching key, gives fallback. Purchase is matched ignoring case, and
        // any other event must match exactly.
        return if (event.equals(PURCHASE_EVENT, ignoreCase = true)) {
            map?.findCaseInsensitiveValue(key = event, fallback = fallback) ?: fallback
        } else {
            map?.get(event) ?: fallback
        }
    }

    /**
     * Passes the id to the callback at once when it is cached or stored. Otherwise the callback
     * runs only after a later write of FIREBASE_ID_KEY to the token preferences, as done by
     * saveFirebaseId. A null context or a failed listener registration returns an empty string.
     * Each call made while the id is missing registers its own listener.
     */
    @JvmStatic
    fun fetchFirebaseId(context: Context?, callback: FirebaseIdCallback?) {
        if (context == null) {
            callback?.onResult("")
            return
        }
        if (firebaseId.isEmpty()) {
            firebaseId = getStoredFirebaseId(context)
        }
        LLog.d(TAG, "get firebaseId = $firebaseId")
        if (firebaseId.isEmpty()) {
            try {
                val sharedPreferences = getFirebaseTokenPrefs(context)
                // The listener fires for every key written to this file. It therefore checks the
                // key, and after the first matching write it unregisters itself and drops out of
                // waitingListeners.
                sharedPreferences.registerOnSharedPreferenceChangeListener(object :
                    SharedPreferences.OnSharedPreferenceChangeListener {
                    override fun onSharedPreferenceChanged(
                        sp: SharedPreferences,
                        key: String?
                    ) {
                        if (FIREBASE_ID_KEY == key) {
                            firebaseId = sp.getString(FIREBASE_ID_KEY, "") ?: ""
                            LLog.d(TAG, "onSPChanged: firebaseId = $firebaseId")
                            callback?.onResult(firebaseId)
                            sp.unregisterOnSharedPreferenceChangeListener(this)
                            waitingListeners.remove(this)
                        }
                    }
                }.also { waitingListeners.add(it) })
            } catch (tr: Exception) {
                tr.printStackTrace()
                callback?.onResult("")
            }
        } else {
            callback?.onResult(firebaseId)
        }
    }

    /**
     * Checks memory first, then the device-info preferences, and connects to the Install Referrer
     * service only when both are empty. A referrer received from the service is saved, so later
     * calls need no connection. Every failure path, including a null context, answers with an
     * empty string.
     */
    @JvmStatic
    fun fetchInstallReferrer(
        context: Context?,
        callback: FirebaseIdCallback?
    ) {
        if (context == null) {
            LLog.i(TAG, "getInstallReferrer context is null")
            callback?.onResult("")
            return
        }

        // An empty cache may only mean the value has not been loaded yet, so stored data is
        // checked before the service is contacted.
        if (installReferrerCache.isEmpty()) {
            installReferrerCache = getInstallReferrer(context)
        }

        if (installReferrerCache.isNotEmpty()) {
            LLog.i(TAG, "getInstallReferrer sp contains install referrer")
            callback?.onResult(installReferrerCache)
            return
        }

        try {
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {

                override fun onInstallReferrerServiceDisconnected() {
                    callback?.onResult("")
                    LLog.i(TAG, "getInstallReferrer onInstallReferrerServiceDisconnected")
                }

                // Only the OK response with a non-null referrer saves the value and ends the
                // connection. All other codes report an empty string.
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            LLog.i(TAG, "getInstallReferrer OK")
                            val referrerDetails: ReferrerDetails? = referrerClient.installReferrer
                            val installReferrer = referrerDetails?.installReferrer
                            installReferrer?.let {
                                saveInstallReferrer(context, it)
                                callback?.onResult(it)
                                referrerClient.endConnection()
                            }
                        }

                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            callback?.onResult("")
                            LLog.i(TAG, "getInstallReferrer not support or unavailable")
                        }
                        else -> {
                            callback?.onResult("")
                            LLog.i(TAG, "getInstallReferrer default")
                        }
                    }
                }
            })
        } catch (e: Exception) {
            callback?.onResult("")
            LLog.e(TAG, "getInstallReferrer exception", e)
        }
    }

    /**
     * Writes asynchronously with apply. getInstallReferrer reads the same key from the same file.
     */
    private fun saveInstallReferrer(
        context: Context?,
        installReferrer: String
    ) {
        context ?: return
        val sp = getDeviceInfoPrefs(context)
        sp.edit().putString(INSTALL_REFERRER_KEY, installReferrer).apply()
    }

    private fun getInstallReferrer(context: Context?): String {
        if (context == null) return ""
        val sp = getDeviceInfoPrefs(context)
        return sp.getString(INSTALL_REFERRER_KEY, "") ?: ""
    }

    /**
     * Outside foreign mode, loads the domestic proxy class by name and checks that it implements
     * LilithSDKProxy. It then creates a new instance on every call and asks it for the URL.
     * Foreign mode, a missing class, or any exception gives an empty string.
     */
    @JvmStatic
    fun getForceUpdateUrl2(version: String): String {
        try {
            if (!LilithSDK.getInstance().isForeign()) {
                val proxyClass = Class.forName("com.galnotra.sdk.domestic.LilithSDKDomesticProxy")
                if (LilithSDKProxy::class.java.isAssignableFrom(proxyClass)) {
                    val sdkProxy = proxyClass.newInstance() as LilithSDKProxy
                    val result = sdkProxy.getForceUpdateUrl(version)
                    LLog.d("ReportUtil", "getForceUpdateUrl: $result")
                    return result
                }
            }
        } catch (e: Exception) {
            LLog.w(
                "ReportUtil",
                "getForceUpdateUrl: ",
                e
            )
        }
        return ""
    }

    /**
     * This write wakes a listener registered by fetchFirebaseId, because both use the same
     * preferences file and key.
     */
    fun saveFirebaseId(context: Context?, firebaseId: String) {
        if (context == null) return
        val sp = getFirebaseTokenPrefs(context)
        sp.edit().putString(FIREBASE_ID_KEY, firebaseId).apply()
    }

    /**
     * Holds both the Firebase id and the token, so fetchFirebaseId's listener also sees token
     * writes and ignores them.
     */
    private fun getFirebaseTokenPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(FIREBASE_TOKEN_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Follows the same flow as fetchFirebaseId, but it reads and watches MSA_OAID_KEY in the
     * "oaid" preferences file, which saveOaid writes.
     */
    @JvmStatic
    fun fetchOaid(context: Context?, callback: FirebaseIdCallback?) {
        if (context == null) {
            callback?.onResult("")
            return
        }
        if (oaid.isEmpty()) {
            oaid = getStoredOaid(context)
        }
        LLog.d(TAG, "get oaId = $oaid")
        if (oaid.isEmpty()) {
            try {
                val sharedPreferences = getOaidPrefs(context)
                sharedPreferences.registerOnSharedPreferenceChangeListener(object :
                    SharedPreferences.OnSharedPreferenceChangeListener {
                    override fun onSharedPreferenceChanged(sp: SharedPreferences, key: String?) {
                        if (MSA_OAID_KEY == key) {
                            oaid = sp.getString(MSA_OAID_KEY, "") ?: ""
                            LLog.d(TAG, "onSPChanged: oaId = $oaid")
                            callback?.onResult(oaid)
                            sp.unregisterOnSharedPreferenceChangeListener(this)
                            waitingListeners.remove(this)
                        }
                    }
                }.also { waitingListeners.add(it) })
            } catch (tr: Exception) {
                tr.printStackTrace()
                callback?.onResult("")
            }
        } else {
            callback?.onResult(oaid)
        }
    }

    /**
     * The file name is the package name plus ".device_info", for example
     * "com.example.app.device_info".
     */
    private fun getDeviceInfoPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(context.packageName + ".device_info", Context.MODE_PRIVATE)
    }

    private fun getOaidPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("oaid", Context.MODE_PRIVATE)
    }

    /**
     * Uses commit, so the value is written before the method returns, unlike the apply calls used
     * elsewhere in this object.
     */
    @JvmStatic
    fun setDapChannel(
        context: Context,
        channel: String
    ) {
        val sp = context.getSharedPreferences("lilith_dap_channel", Context.MODE_PRIVATE)
        sp.edit().putString("channel", channel).commit()
    }

    /**
     * A null context gives an empty string, and so does a missing stored channel, through the
     * default value.
     */
    @JvmStatic
    fun getDapChannel(context: Context?): String? {
        if (context == null) return ""
        val sp = context.getSharedPreferences("lilith_dap_channel", Context.MODE_PRIVATE)
        val result = sp.getString("channel", "")
        LLog.d("ReportUtil", "getDAPChannelInfo = $result")
        return result
    }

    /**
     * Uses the same reflective proxy lookup as getForceUpdateUrl2, but returns null instead of an
     * empty string when the proxy is skipped or fails.
     */
    @JvmStatic
    fun getDapInfo2(context: Context?): Map<String, String>? {
        try {
            if (!LilithSDK.getInstance().isForeign()) {
                val proxyClass = Class.forName("com.galnotra.sdk.domestic.LilithSDKDomesticProxy")
                if (LilithSDKProxy::class.java.isAssignableFrom(proxyClass)) {
                    val sdkProxy = proxyClass.newInstance() as LilithSDKProxy
                    return sdkProxy.getDapInfo(context)
                }
            }
        } catch (e: Exception) {
            LLog.w(
                "ReportUtil",
                "getDapInfo: ",
                e
            )
        }
        return null
    }

    /**
     * A null context skips the write silently.
     */
    fun saveAdjustAdid(context: Context?, adid: String) {
        context?.getSharedPreferences(ADJUST_ADID_PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(ADID_KEY, adid)
            ?.apply()
    }

    fun getStoredFirebaseId(context: Context?): String {
        context ?: return ""
        return getFirebaseTokenPrefs(context).getString(FIREBASE_ID_KEY, "") ?: ""
    }

    /**
     * Stores the token under TOKEN_KEY, next to FIREBASE_ID_KEY in the same file.
     */
    fun saveFirebaseToken(
        context: Context?,
        token: String
    ) {
        context ?: return
        val pref: SharedPreferences = getFirebaseTokenPrefs(context)
        pref.edit().putString(TOKEN_KEY, token).apply()
    }

    fun getStoredOaid(context: Context?): String {
        context ?: return ""
        return getOaidPrefs(context).getString(MSA_OAID_KEY, "") ?: ""
    }

    fun saveOaid(context: Context?, oaId: String) {
        context ?: return
        getOaidPrefs(context).edit().putString(MSA_OAID_KEY, oaId).apply()
    }

    /**
     * Queries the first installed referrer content provider for this app's configured id. It
     * parses the install_referrer column as JSON and returns the "data" field of its "utm_content"
     * object. A non-blank result is cached for later calls. No provider, an empty cursor, a
     * missing field or any exception gives an empty string.
     */
    fun getFacebookAttributionInfo(context: Context): String {
        LLog.d(TAG, "getFacebookAttributionInfo: start")

        try {
            if (facebookAttributionCache.isNotBlank()) return facebookAttributionCache

            val projection = arrayOf("install_referrer", "is_ct", "actual_timestamp")
            val facebookAppId = AppUtils.getConfigValue(context, "lilith_sdk_facebook_app_id", "")
            // Prefer the Facebook provider, fall back to Instagram
            val providerPrefix = when {
                context.packageManager.resolveContentProvider(
                    "com.facebook.katana.provider.InstallReferrerProvider", 0
                ) != null -> "content://com.facebook.katana.provider.InstallReferrerProvider/"
                context.packageManager.resolveContentProvider(
                    "com.instagram.contentprovider.InstallReferrerProvider", 0
                ) != null -> "content://com.instagram.contentprovider.InstallReferrerProvider/"
                else -> return ""
            }
            // The configured app id forms the last path segment of the query URI, for example the
            // provider prefix followed by "123".
            val serverUri = Uri.parse(providerPrefix + facebookAppId)
            LLog.d(TAG, "getFacebookAttributionInfo: providerUri = $serverUri")

            context.contentResolver.query(serverUri, projection, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // Only the install_referrer column of the first row is read.
                    val column = c.getColumnIndex(INSTALL_REFERRER_KEY)
                    val str = c.getString(column)
                    LLog.d(TAG, "getFacebookAttributionInfo: install referrer $str")

                    // A value that is not valid JSON throws here, and the catch below turns it
                    // into an empty result.
                    val refJSON = JSONObject(str)
                    val utmContent = refJSON.optJSONObject("utm_content")
                    facebookAttributionCache = utmContent?.optString("data") ?: ""
                    LLog.d(TAG, "getFacebookAttributionInfo: $facebookAttributionCache")
                    return facebookAttributionCache
                } else {
                    LLog.d(TAG, "getFacebookAttributionInfo: empty cursor")
                }
            }

        } catch (e: Exception) {
            LLog.d(TAG, "queryFacebookAttributionInfo: fail", e)
        }
        return ""
    }
}
