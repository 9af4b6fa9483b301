/*
 * Pairs a price with an optional pay type, which may be null.
 */
package com.galnotra.sdk.payment.tpp

import com.galnotra.sdk.common.constant.PayType

class TppPayResult(
    val price: Int,
    val type: PayType?
)
