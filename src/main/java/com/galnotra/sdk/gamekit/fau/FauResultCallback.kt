package com.galnotra.sdk.gamekit.fau

/**
 * Progress (0 to 1) and the end of an upload: success, a FauKitServiceError, HTTP or server code,
 * and the file's cdn address on success.
 */
interface FauResultCallback {
    fun onProgress(progress: Float)

    fun onResult(success: Boolean, code: Int, message: String?)
}
