/*
 * Uploads a local file in two asynchronous steps. First, uploadFile checks the file, the
 * configured address and the current user, then asks the server for an upload URL, form fields and
 * a CDN address. Second, upload posts those fields plus the file as a multipart form to that URL.
 * Both requests share one OkHttpClient, and results and progress reach FauResultCallback through
 * TaskRunner.post. On success the message is the CDN address; on failure the code is a
 * FauKitServiceError value, an HTTP status or the server's own code.
 */
package com.galnotra.sdk.gamekit.fau

import android.text.TextUtils
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.Md5Utils
import com.galnotra.sdk.TaskRunner
import com.galnotra.sdk.UserSession
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.constant.PublisherType
import com.galnotra.sdk.common.util.LLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

class FauKitServiceImpl : FauKitService {
    private val tag = "FauKitServiceImpl"
    private val fauUrlPath = "fau/v1/upload_url"
    private val client: OkHttpClient = OkHttpClient()

    /**
     * Private and called only from uploadFile's response handler; fields is the JSON text of the
     * server's fields object, and cdn is passed back to the caller when the post succeeds.
     */
    private fun upload(uploadUrl: String, filePath: String, fields: String, cdn: String, callback: FauResultCallback) {
        try {
            val file = File(filePath)
            val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Each field becomes a form part; its value is cast to String, so a non-string JSON
            // value throws and ends in the catch below.
            val jsonObject = JSONObject(fields)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.get(key)
                multipartBodyBuilder.addFormDataPart(key, value as String)
            }

            val progressRequestBody = FauProgressRequestBody(file, MediaType.parse("application/octet-stream"), object :
                ProgressListener {
                override fun onProgress(bytesUploaded: Long, totalBytes: Long) {
                    // Gives a fraction in 0..1; for example, 2048 of 8192 bytes gives 0.25. For an
                    // empty file this is never called, because the read loop ends at once.
                    val progress = bytesUploaded.toFloat() / totalBytes
                    TaskRunner.post {
                        callback.onProgress(progress)
                    }
                }
            })
            // The file part goes after all form fields, named after the file and streamed through
            // FauProgressRequestBody.
            multipartBodyBuilder.addFormDataPart("file", file.name, progressRequestBody)
            val request =
                Request.Builder().url(uploadUrl).post(multipartBodyBuilder.build()).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LLog.re(tag, "upload failure, exception = $e")
                    TaskRunner.post {
                        callback.onResult(false, FauKitServiceError.ERR_FILE_UPLOAD_FILE_ERROR, e.message)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    LLog.d(tag, "onResponse: $cdn")
                    // Any 2xx status counts as success; the body is not read, and the CDN address
                    // from the first step is reported.
                    if (response.isSuccessful) {
                        TaskRunner.post {
                            callback.onResult(true, FauKitServiceError.ERR_SUCCESS, cdn)
                        }
                    } else {
                        TaskRunner.post {
                            callback.onResult(false, response.code(), "")
                        }
                    }
                    response.close()
                }
            })
        } catch (err: Exception) {
            LLog.re(tag, "fau upload file exception : $err")
        }
    }

    /**
     * Checks run in this order: the file exists, fauUrl is set, and a user is present. The first
     * one that fails posts its error and returns before any network call.
     */
    override fun uploadFile(localFilePath: String, uid: Long, callback: FauResultCallback) {
        LLog.reportTraceLog(tag, "filePath = $localFilePath, uid = $uid")
        if (!File(localFilePath).exists()) {
            TaskRunner.post {
                callback.onResult(false, FauKitServiceError.ERR_FILE_NOT_EXIST, "")
            }
            return
        }
        if (TextUtils.isEmpty(SDKRuntime.getInstance().configParmsInfo.fauUrl)) {
            TaskRunner.post {
                callback.onResult(false, FauKitServiceError.ERR_PARKWAY_URL_NULL, "")
            }
            return
        }
        val userSession = SDKRuntime.getInstance().getManager(0) as UserSession
        if (userSession.getUser() == null) {
            TaskRunner.post {
                callback.onResult(false, FauKitServiceError.ERR_USER_NULL, "")
            }
            return
        }
        val region =
            if (LilithSDK.getInstance().isForeign()) {
                if (LilithSDK.getInstance().publisherType == PublisherType.TYPE_LILITH) {
                    "global-g"
                } else {
                    "global"
                }
            } else {
                "cn"
            }
        // Debug mode picks the qc tags and release mode the prod tags, and publishers other than
        // TYPE_LILITH get the -f suffix; for example, a release build from another publisher sends
        // prod-f.
        val sdkType =
            if (LilithSDK.getInstance().isDebugMode()) {
                if (LilithSDK.getInstance().publisherType == PublisherType.TYPE_LILITH) {
                    "qc"
                } else {
                    "qc-f"
                }
            } else {
                if (LilithSDK.getInstance().publisherType == PublisherType.TYPE_LILITH) {
                    "prod"
                } else {
                    "prod-f"
                }
            }
        val requestParams = Constants.HttpsConstants.buildRequestParams(mutableMapOf())
        // resolve follows relative-URL rules: a base path ending in a slash keeps its last
        // segment, and one without the slash has that segment replaced by fau/v1/upload_url. env
        // is d or p by debug mode, file is Md5Utils.fileMd5 of the local path, and the shared
        // request params come last.
        val url =
            HttpUrl.get(SDKRuntime.getInstance().configParmsInfo.fauUrl).resolve(fauUrlPath)
                .toString() +
                    "?&env=${if (LilithSDK.getInstance().isDebugMode()) "d" else "p"}&production=SDK&uid=$uid" +
                    "&file=${Md5Utils.fileMd5(localFilePath)}&region=$region&sdk_type=$sdkType&$requestParams"
        LLog.reportTraceDebugLog(tag, url)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LLog.re(tag, "fetch url failure, exception = $e")
                TaskRunner.post {
                    callback.onResult(false, FauKitServiceError.ERR_FILE_GET_URL_ERROR, e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        // string() reads and closes the body. An empty body makes JSONObject
                        // throw, which ends in ERR_FILE_GET_URL_EXCEPTION.
                        val json = response.body()?.string() ?: ""
                        val jsonObject = JSONObject(json)
                        // The server's code is used only as the failure code when a needed data
                        // entry is missing; optInt gives 0 if it is absent.
                        val code = jsonObject.optInt("code")
                        val dataJsonObject = jsonObject.optJSONObject("data")
                        val uploadUrl = dataJsonObject?.optString("url") ?: ""
                        val cdn = dataJsonObject?.optString("cdn") ?: ""
                        // A fields object turns into its JSON text through toString, and a missing
                        // one falls back to the empty string so the check below rejects it.
                        val fields = (dataJsonObject?.optJSONObject("fields") ?: "") as Any
                        // url, fields and cdn must all be non-empty; an empty fields object still
                        // passes, since its text is "{}".
                        if ("" != uploadUrl && "" != fields.toString() && "" != cdn) {
                            LLog.reportTraceLog(tag, "fau cdn = $cdn")
                            // upload runs on OkHttp's callback thread and only enqueues the second
                            // request, so this handler returns without waiting for it.
                            upload(uploadUrl, localFilePath, fields.toString(), cdn, callback)
                        } else {
                            LLog.re(tag, "uploadUrl = $uploadUrl, cdn = $cdn")
                            TaskRunner.post {
                                callback.onResult(false, code, "")
                            }
                        }
                    } catch (err: Exception) {
                        LLog.re(tag, "fau fetch url exception : $err")
                        TaskRunner.post {
                            callback.onResult(false, FauKitServiceError.ERR_FILE_GET_URL_EXCEPTION, err.message)
                        }
                    }
                } else {
                    TaskRunner.post {
                        // Reports the HTTP status as the error code; the body is not read on this
                        // path, so the response is closed here.
                        callback.onResult(false, response.code(), "")
                    }
                    response.close()
                }
            }
        })
    }
}
