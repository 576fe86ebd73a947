package com.ellatra.app.domain

/**
 * Identity block used for billing.
 */
data class BillingIdentity(
    val name: String = "",
    val siret: String = "",
    val address: String = "",
    val vat: String = "",
    val vatRate: Int = 0,
)
