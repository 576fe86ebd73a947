/*
 * Lists five tabs in a fixed order, each pairing a hardcoded French label with a string resource
 * id.
 */
package com.ellatra.app.ui

import com.ellatra.app.R

// ═══════════════════════════════════════════════════════════════════════════
//  Data models
// ═══════════════════════════════════════════════════════════════════════════

enum class ETab(val label: String, val labelRes: Int) {
    /**
     * Declaration order fixes ordinal and entries order, so reordering these lines changes any
     * index-based lookup.
     */
    FILTRES("Filtres", R.string.tab_filters),
    LUMIERE("Lumière", R.string.tab_light),
    COULEUR("Couleur", R.string.tab_color),
    EFFETS("Effets", R.string.tab_effects),
    CADRAGE("Cadrage", R.string.tab_crop),
}
