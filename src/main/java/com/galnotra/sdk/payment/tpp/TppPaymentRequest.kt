/*
 * Holds one payment request. Currency defaults to CNY, and ext, notifyArea and goodsId default to
 * empty strings.
 */
package com.galnotra.sdk.payment.tpp

import com.galnotra.sdk.common.constant.PayType

class TppPaymentRequest(
    val type: PayType,
    val value: Int,
    val currency: String? = "CNY",
    val name: String?,
    val desc: String?,
    val ext: String? = "",
    val notifyArea: String? = "",
    val goodsId: String? = ""
)
