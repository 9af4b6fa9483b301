/*
 * The success value of launchPurchaseFlowAsync: product id, price and quantity.
 */
package com.galnotra.sdk.payment.iap

class IapPayResult(
    val productId: String,
    val price: Int,
    val quantity: Int
)
