/*
 * Lists the ways a photographer may have heard of the app, each pairing a fixed French label with
 * a matching string resource id.
 */
package com.ellatra.app.domain

import com.ellatra.app.R

/** How the photographer heard about EllaTra. */
enum class DiscoverySource(val label: String, val labelRes: Int) {
    CONFRERE("Un confrère / bouche-à-oreille", R.string.discovery_word_of_mouth),
    RESEAUX("Réseaux sociaux", R.string.discovery_social),
    GOOGLE("Recherche web", R.string.discovery_web_search),
    SALON("Salon / événement", R.string.discovery_trade_show),
    AUTRE("Autre", R.string.discovery_other),
}
