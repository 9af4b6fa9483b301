/*
 * Maps each agreement signing status to a fixed integer code, 0 through 3.
 */
package com.galnotra.sdk.payment.tpp

enum class TppPaymentAgreementSignStatus(
    val value: Int
) {
    CANCELLED(0),
    SIGNED(1),
    UNSIGNED(2),
    ERROR(3)
}
