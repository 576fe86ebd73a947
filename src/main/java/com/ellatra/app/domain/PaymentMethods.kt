package com.ellatra.app.domain

/**
 * Payout channels of the photographer: a PayPal email, an IBAN, and whether a
 * Stripe account is connected. [preferred] is the chosen rail.
 */
data class PaymentMethods(
    val paypalEmail: String = "",
    val iban: String = "",
    val stripeConnected: Boolean = false,
    val preferred: PaymentKind = PaymentKind.PAYPAL,
)
