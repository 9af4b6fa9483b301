/*
 * Builds encrypted request strings. getDeviceInfo loads a raw public-key resource and passes it to
 * encodeRequestInfo, which turns the CPU ABI and current time into flat JSON through mapToJson,
 * encrypts it, and prepends a time prefix and a token derived from md5Hex. encryptParams
 * separately encrypts arbitrary parameters with a key read from a debug or release raw resource
 * and cached in encryptKey. Failures are logged and give an empty string, except in encryptParams,
 * which returns its input as given.
 */
package com.galnotra.sdk

import android.content.Context
import android.text.TextUtils
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.util.DeviceUtils
import com.galnotra.sdk.common.util.LLog
import java.nio.ByteBuffer
import java.security.MessageDigest

object ExtendParamsEncoder {

    const val CHUNK_SIZE = 8096L
    const val TAG = "ExtendParmsEncode"

    /**
     * Cached after the first read, so the resource is read only while this is empty.
     */
    @JvmField
    var encryptKey = ""

    @JvmStatic
    fun getDeviceInfo(context: Context): String {
        return try {
            val pubKeyId = context.resources.getIdentifier("ls_pbk", "raw", context.packageName)
            val publicKey = CryptoUtils.readRawResource(context, pubKeyId)
            encodeRequestInfo(publicKey)
        } catch (e: Exception) {
            LLog.d(TAG, "getDeviceInfo fail", e)
            ""
        }
    }

    @JvmStatic
    fun encryptParams(context: Context, params: String?): String? {
        var params = params
        try {
            if (TextUtils.isEmpty(encryptKey)) {
                val id: Int
                // The SDK debug flag from the runtime config picks ls_enc_d instead of ls_enc_r.
                id = if (SDKRuntime.getInstance().configParmsInfo.isSDKDebug) {
                    context.resources.getIdentifier("ls_enc_d", "raw", context.packageName)
                } else {
                    context.resources.getIdentifier("ls_enc_r", "raw", context.packageName)
                }
                encryptKey = CryptoUtils.readRawResource(context, id)
            }
            // A null params is encrypted as an empty string.
            params = CryptoUtils.encrypt(params ?: "", encryptKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return params
    }

    // Digests the buffer in CHUNK_SIZE pieces; null for a missing or empty buffer
    private fun md5Hex(buf: ByteArray?): String? {
        return if (buf == null || buf.size == 0) {
            null
        } else try {
            val md5 = MessageDigest.getInstance("MD5")

            // Rounds the chunk count up; a 10000-byte buffer gives (10000 + 8095) / 8096 = 2
            // chunks, the first of 8096 bytes and the second of 1904 bytes.
            for (offset in 0 until (buf.size + CHUNK_SIZE - 1) / CHUNK_SIZE) {
                md5.update(
                    ByteBuffer.wrap(buf, (CHUNK_SIZE * offset).toInt(), Math.min(CHUNK_SIZE, buf.size - CHUNK_SIZE * offset).toInt())
                )
            }

            val md5Bytes = md5.digest()

            HexUtils.toHexString(md5Bytes)
        } catch (exp: Exception) {
            // A digest failure yields an empty string, unlike the null returned for an empty
            // buffer.
            exp.printStackTrace()
            ""
        }

    }

    fun mapToJson(map: HashMap<*, *>): String {
        val stringBuilder = StringBuilder("{")
        for ((key, value) in map) {
            stringBuilder.append("\"").append(key).append("\":")
            stringBuilder.append("\"").append(value).append("\",")
        }
        // Drops the trailing comma before closing, and every value is quoted, so a map with cpu
        // set to x becomes {"cpu":"x"}.
        return StringBuilder(stringBuilder.substring(0, stringBuilder.lastIndexOf(","))).append("}").toString()
    }

    // Result: time prefix + token from the MD5 of prefix and ciphertext + ciphertext
    fun encodeRequestInfo(key: String?): String {
        val out = StringBuilder("")

        try {
            val timestamp = System.currentTimeMillis()
            val requestInfo = HashMap<String, String>()
            requestInfo["cpu"] = DeviceUtils.retrieveDeviceAbi()
            requestInfo["timestamp"] = timestamp.toString()

            val tmp = Md5Utils.getTimePrefix(timestamp)
            val json = mapToJson(requestInfo)
            val content = CryptoUtils.encrypt(json, key)
            // The token hashes the prefix and ciphertext together as UTF-8, so both must be final
            // before the digest is taken.
            out.append(tmp).append(Md5Utils.encryptToken(md5Hex((tmp + content).toByteArray(Charsets.UTF_8))))
            out.append(content)
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

        return out.toString()
    }
}
