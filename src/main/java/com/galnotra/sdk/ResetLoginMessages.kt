/*
 * Maps the reset-login screen's error codes to text: 11010 gets the verify-code failure string,
 * and every other code falls back to AccountErrorMessages.
 */
package com.galnotra.sdk

import android.content.Context

/**
 * Texts for the reset-login screen's server codes.
 */
object ResetLoginMessages {
    @JvmField
    val DEFAULT_MESSAGE: ErrorMessageProvider = object : ErrorMessageProvider() {
        override fun getErrorMessage(context: Context, code: Int): String = when (code) {
            11010 -> context.getString(R.string.lilith_sdk_verify_code_fail)
            else -> AccountErrorMessages.getErrorMessage(context, code)
        }
    }
}
