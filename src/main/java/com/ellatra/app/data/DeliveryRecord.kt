package com.ellatra.app.data

/**
 * Une livraison enregistrée (lien de la galerie client, jeton, date, nombre de
 * photos, couverture). Sérialisée en JSON dans les SharedPreferences par
 * DeliveryStore.
 */
data class DeliveryRecord(
    val projectId: String,
    val clientUrl: String,
    val token: String,
    val dateMs: Long,
    val photoCount: Int,
    val coverName: String = "",
    val coverPath: String = "",
)
