/*
 * Maps account request error codes to localized strings from the context's resources, with several
 * codes sharing one message; any code not listed here falls through to the base provider's lookup.
 */
package com.galnotra.sdk

import android.content.Context

object AccountErrorMessages : ErrorMessageProvider() {
    override fun getErrorMessage(context: Context, code: Int): String = when (code) {
        1001 -> context.getString(R.string.lilith_sdk_request_param_error)
        // Three distinct codes all resolve to the same captcha-send message.
        11008, 11026, 10020204 -> context.getString(R.string.lilith_sdk_send_captcha_fail)
        11009 -> context.getString(R.string.lilith_sdk_operations_too_frequent)
        11010 -> context.getString(R.string.lilith_sdk_verify_code_fail)
        11012, 10020202 -> context.getString(R.string.lilith_sdk_input_email_number_error)
        11022 -> context.getString(R.string.lilith_sdk_send_captcha_limit)
        10020203 -> context.getString(R.string.lilith_sdk_email_hasbind)
        else -> super.getErrorMessage(context, code)
    }
}
