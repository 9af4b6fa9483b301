package com.galnotra.sdk.gamekit.fau

/**
 * Uploads a player's file to the file-upload server and reports where it can be fetched.
 */
interface FauKitService {
    fun uploadFile(localFilePath: String, uid: Long, callback: FauResultCallback)
}
