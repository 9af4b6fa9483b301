/*
 * Maps two verify-code error codes to localized strings from the context's resources; every other
 * code goes to the base provider's lookup.
 */
package com.galnotra.sdk

import android.content.Context

object VerifyCodeErrorMessages : ErrorMessageProvider() {
    override fun getErrorMessage(context: Context, code: Int): String = when (code) {
        1001 -> context.getString(R.string.lilith_sdk_request_param_error)
        11010 -> context.getString(R.string.lilith_sdk_verify_code_fail)
        else -> super.getErrorMessage(context, code)
    }
}
