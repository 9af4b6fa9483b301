/*
 * The product kind a purchase request or details query is for.
 */
package com.galnotra.sdk.payment.iap

enum class IapProductType {
    INAPP,
    SUBS
}
