/*
 * Streams a file into an OkHttp request body in 2048-byte reads, calling the ProgressListener
 * after each chunk with the bytes written so far and the file length.
 */
package com.galnotra.sdk.gamekit.fau

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.Okio
import okio.Source
import java.io.File
import java.io.IOException

class FauProgressRequestBody(private val file: File,
                             private val contentType: MediaType?,
                             private val listener: ProgressListener) : RequestBody() {
    override fun contentLength(): Long {
        return file.length()
    }

    override fun contentType(): MediaType? {
        return contentType
    }

    override fun writeTo(sink: BufferedSink) {
        try {
            val source: Source = Okio.source(file)
            source.use {
                val buffer = Buffer()
                var total: Long = 0
                var read: Long = 0
                // 2 shl 10 is 2048 bytes per read.
                val stepSize = (2).shl(10).toLong()
                while ((source.read(buffer, stepSize).also { read = it }) != -1L) {
                    sink.write(buffer, read)
                    total += read
                    // The count is cumulative; for example, a 5000-byte file usually reports 2048,
                    // 4096, then 5000, each against a total of 5000.
                    listener.onProgress(total, file.length())
                }
            }
        } catch (e: IOException) {
            // IOExceptions pass through unchanged, so OkHttp sees the original failure.
            throw e
        } catch (e: Exception) {
            // Non-IO failures are reported to OkHttp as IOException
            throw IOException("reason is ", e)
        }
    }
}
