/*
 * Converts auth params to a mutable string map, throwing GeneralException 40000011 when the
 * conversion yields null.
 */
package com.galnotra.sdk

import com.galnotra.sdk.core.async.GeneralException

object AuthMapper : AuthParamsProcessor {
    override fun toAuthMap(params: AuthParams, authContext: AuthContext): Map<String, String> =
            AuthParamsUtils.toMap(params)?.toMutableMap() ?: throw GeneralException(40000011, "invalid auth params", null)
}
