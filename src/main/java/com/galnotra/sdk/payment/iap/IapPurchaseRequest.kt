package com.galnotra.sdk.payment.iap

/**
 * ext is passed to the pay server as the order's context; notifyArea names the game area to
 * notify.
 */
class IapPurchaseRequest(
    val productId: String,
    val productType: IapProductType,
    val ext: String,
    val notifyArea: String
)
