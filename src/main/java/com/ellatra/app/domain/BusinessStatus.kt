/*
 * Lists the photographer's professional statuses, each pairing a fixed French label with a string
 * resource id.
 */
package com.ellatra.app.domain

import com.ellatra.app.R

/** Professional status of the photographer. */
enum class BusinessStatus(val label: String, val labelRes: Int) {
    MICRO("Micro-entreprise", R.string.status_micro),
    SOCIETE("Société", R.string.status_company),
    ARTISTE_AUTEUR("Artiste-auteur", R.string.status_artist_author),
}
