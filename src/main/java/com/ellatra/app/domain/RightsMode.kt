/*
 * Enumerates a project's rights modes, each pairing a hard-coded French label and hint with
 * Android string resource ids.
 */
package com.ellatra.app.domain

import com.ellatra.app.R

enum class RightsMode(val label: String, val hint: String, val labelRes: Int, val hintRes: Int) {
    NON_COMMERCIAL("Non commercial", "Fichiers propres, gratuits", R.string.rights_non_commercial, R.string.rights_non_commercial_hint),
    /**
     * ProjectSettings uses this mode as its default.
     */
    WATERMARK_PREVIEW("Aperçu filigrané", "Le client paie pour débloquer", R.string.rights_watermark, R.string.rights_watermark_hint),
    LICENSE_SALE("Vente de licence", "Droits d'usage facturés", R.string.rights_license, R.string.rights_license_hint),
}
