package com.ellatra.app.data

import java.io.File

/**
 * Une photo d'une livraison, prête à publier : ses rendus JPEG sur l'appareil
 * (aperçu toujours, original haute résolution, HD et réseaux sociaux
 * optionnels), son nom et sa place dans la livraison.
 */
data class DeliveryPhotoUpload(
    val originalName: String,
    val sortIndex: Int,
    val width: Int,
    val height: Int,
    val previewFile: File,
    val highResFile: File,
    val hdFile: File?,
    val socialFile: File?,
) {
    // Noms sous lesquels SupabaseDeliveryBackend lit les mêmes valeurs.
    val fileName: String get() = originalName
    val position: Int get() = sortIndex
    val originalFile: File get() = highResFile
}
