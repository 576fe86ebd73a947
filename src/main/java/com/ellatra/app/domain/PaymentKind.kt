package com.ellatra.app.domain

/** Preferred payout rail. */
enum class PaymentKind { PAYPAL, IBAN, STRIPE }
