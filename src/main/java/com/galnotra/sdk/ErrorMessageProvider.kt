package com.galnotra.sdk

import android.content.Context

/**
 * The text an error dialog shows for a server code; subclasses give their own codes a text.
 */
open class ErrorMessageProvider {
    open fun getErrorMessage(context: Context, code: Int): String =
        context.getString(R.string.lilith_sdk_err_connection, code.toString())
}
