/*
 * Pairs each legal document with a fixed French title, a Markdown path under the assets folder,
 * and a string resource id for its title.
 */
package com.ellatra.app.ui

import com.ellatra.app.R

/** Documents légaux embarqués (assets/legal). */
enum class LegalDoc(val title: String, val asset: String, val titleRes: Int) {
    /**
     * values() and ordinal follow this declaration order.
     */
    CGU("Conditions d'utilisation", "legal/cgu.md", R.string.legal_cgu_title),
    CONFIDENTIALITE("Politique de confidentialité", "legal/confidentialite.md", R.string.legal_privacy_title),
    CGV("Conditions de vente", "legal/cgv.md", R.string.legal_cgv_title),
    MENTIONS("Mentions légales", "legal/mentions-legales.md", R.string.legal_mentions_title),
    DROIT_IMAGE("Droit à l'image", "legal/droit-image.md", R.string.legal_rights_title),
}
