package com.galnotra.sdk.payment.tpp

import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task

/**
 * WeChat/Alipay scan-to-pay: an order's QR code for the player's app to scan, then the order's
 * pay result. Errors carry TppServiceErrorCode or the pay server's code.
 */
interface TppService {
    /**
     * Checks the amount against the player's limits (315), then makes the order (607).
     */
    fun createScanToPayOrder(
        request: TppPaymentRequest?,
        callback: ResultCallback<TppScanToPayOrder, Unit?>?
    ): Task

    /**
     * The order's pay result (608): its paid price and type, or price 0 and no type while unpaid.
     */
    fun queryScanToPayResult(
        order: TppScanToPayOrder?,
        callback: ResultCallback<TppPayResult, Unit?>?
    ): Task
}
