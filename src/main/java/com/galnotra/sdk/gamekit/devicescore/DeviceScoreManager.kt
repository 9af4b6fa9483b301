/*
 * Gets a device score as JSON from a server and caches it in KvStore for up to a day.
 * getDeviceScore returns the cached value unless a refresh is forced or no usable entry exists. In
 * that case it posts hardware details to the server, unwraps the "data" object from the reply and
 * writes it back to the cache. getDeviceScoreAsync runs the same logic in a GlobalScope task and
 * reports the result through a callback switched to the main thread.
 */
package com.galnotra.sdk.gamekit.devicescore

import android.os.Build

import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.util.DeviceUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.launchAsTask
import com.galnotra.sdk.core.async.onMainThread
import com.galnotra.sdk.KvStore
import com.galnotra.sdk.logalihelper.DeviceInfo
import com.galnotra.sdk.await
import com.galnotra.sdk.OkHttpClientFactory

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.GlobalScope

import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

object DeviceScoreManager {

    const val TAG = "DeviceScoreManager"

    const val DEVICE_SCORE_API_PATH = "/device_score/api/v1/android_score"

    const val DEVICE_SCORE_CACHE_KEY = "device_score.v1"

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to getStringIfFresh as the cache age limit.
     */
    const val MAX_CACHE_AGE_MILLIS = 24 * 60 * 60 * 1000L // 24h

    private val okHttpClient by lazy {
        OkHttpClientFactory.instance.builder().build()
    }

    /**
     * Read again on each access, so a changed config is picked up; a null or blank URL throws
     * IllegalStateException inside the server call, and the caller receives it as a failure.
     */
    private val endpoint: String
        get() = SDKRuntime.getInstance().configParmsInfo.deviceScoreUrl.let {
            check(!it.isNullOrBlank()) { "deviceScoreUrl is blank" }
            it
        }

    /**
     * 以协程的方式调用
     * @param forceRefresh 是否强制刷新
     */
    suspend fun getDeviceScore(forceRefresh: Boolean): JSONObject =
        (if (forceRefresh) null else getValidCacheOrNull())
            ?: getDeviceScoreFromServer().also { putCache(it) }

    /**
     * The body starts from whatever processParams returns for an empty map, and the hardware keys
     * added below overwrite any entries with the same names.
     */
    private suspend fun getDeviceScoreFromServer(): JSONObject = JSONObject(
        SDKRuntime.getInstance().handlerHelper.processParams(mutableMapOf())
    ).apply {
        put("product_board", Build.BOARD)
        put("board_platform", DeviceInfo.getBoardPlatform())
        put("hardware", Build.HARDWARE)
        put("boot_hardware", DeviceInfo.getBootHardware())
        put("gpu_model", DeviceUtils.getGPUInfo())
    }.let { requestData ->
        val url = HttpUrl.get(endpoint).resolve(DEVICE_SCORE_API_PATH)!!
        val requestBody = RequestBody.create(MediaType.parse("application/json"), requestData.toString())

        val builder: Request.Builder = Request.Builder().url(url).post(requestBody)
        // A random UUID without dashes, giving 32 hex characters per request.
        builder.header("X-Request-ID", UUID.randomUUID().toString().replace("-", ""))
        LLog.i(TAG, "getDeviceScoreFromServer url=$url requestData=$requestData")
        // use closes the response on every path, including the throws below.
        okHttpClient.newCall(builder.build()).await().use {
            if (it.isSuccessful) {
                try {
                    // A missing body becomes "", which JSONObject rejects, so it ends up as the
                    // IOException below.
                    JSONObject(it.body()?.string() ?: "")
                } catch (exception: Exception) {
                    throw IOException("parse result failed: ${exception.message}")
                }.also { responseJsonObject ->
                    responseJsonObject.optInt("code").takeIf { code ->
                        code == 0
                    }?.also {
                        // Only the "data" object is returned and cached, not the whole envelope.
                        return@use responseJsonObject.optJSONObject("data") ?: throw IOException("no data")
                    } ?: run {
                        val code = responseJsonObject.optInt("code")
                        val msg = responseJsonObject.optString("msg")
                        throw IOException("response error: $code, $msg")
                    }
                }
            } else {
                throw IOException("request failed: ${it.code()}")
            }
        }
    }

    /**
     * Cached text that fails to parse gives null, which makes getDeviceScore fetch from the server
     * again.
     */
    private fun getValidCacheOrNull(): JSONObject? = KvStore.defaultStore.getStringIfFresh(
        DEVICE_SCORE_CACHE_KEY,
        null,
        MAX_CACHE_AGE_MILLIS,
    )?.let { str ->
        runCatching { JSONObject(str) }.getOrNull()
    }

    /**
     * The timestamp stored with the value is what the freshness check in getValidCacheOrNull
     * relies on.
     */
    private fun putCache(data: JSONObject?) {
        KvStore.defaultStore.putStringWithTimestamp(DEVICE_SCORE_CACHE_KEY, data?.toString())
    }

    /**
     * 异步的方式调用
     * @param forceRefresh 是否强制刷新
     */
    fun getDeviceScoreAsync(
        forceRefresh: Boolean = false, callback: ResultCallback<JSONObject, Unit>
    ): Task = GlobalScope.launchAsTask("getDeviceScore", callback.onMainThread()) {
        // The failure is logged and then rethrown, so the task still reports it to the callback.
        runCatching { getDeviceScore(forceRefresh) }.onFailure {
            LLog.w(TAG, "getDeviceScore error", it)
        }.getOrThrow()
    }

}
