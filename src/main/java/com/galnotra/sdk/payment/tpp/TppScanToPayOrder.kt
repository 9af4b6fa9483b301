package com.galnotra.sdk.payment.tpp

/**
 * All three fields are non-null, so every order carries its code and expiry.
 */
class TppScanToPayOrder(
    val qrCode: String, // 二维码串
    val orderNo: String,    // 订单号
    val ttl: Long   // 二维码过期时间
)
