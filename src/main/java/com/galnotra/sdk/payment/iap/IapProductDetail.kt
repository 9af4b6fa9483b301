package com.galnotra.sdk.payment.iap

/**
 * price is the store's formatted price (a subscription phase gives its price in micros);
 * currencySymbol is the currency code with its symbol.
 */
class IapProductDetail(
    val productId: String?,
    val productType: IapProductType,
    val title: String?,
    val name: String?,
    val description: String?,
    val price: String?,
    val currencySymbol: String?
)
