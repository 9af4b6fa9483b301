/*
 * Receives an upload's progress as the bytes sent so far and the total bytes.
 */
package com.galnotra.sdk.gamekit.fau

interface ProgressListener {
    fun onProgress(bytesUploaded: Long, totalBytes: Long)
}
