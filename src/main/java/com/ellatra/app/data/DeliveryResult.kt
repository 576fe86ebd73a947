package com.ellatra.app.data

/** Résultat d'une livraison : URL publique à partager + compteurs. */
data class DeliveryResult(
    val clientUrl: String,
    val token: String,
    val requested: Int = 0,
    val delivered: Int = 0,
    val rawMissing: Int = 0,
)
