/*
 * Three send presets, each pairing a pixel limit and quality with literal French label and hint
 * text plus matching string resource ids.
 */
package com.ellatra.app.ui

import androidx.annotation.StringRes
import com.ellatra.app.R

/**
 * Send size presets: longest edge in pixels and output quality.
 */
enum class SendSize(
    val label: String,
    val hint: String,
    val maxEdge: Int,
    val quality: Int,
    @StringRes val labelRes: Int,
    @StringRes val hintRes: Int,
) {
    /**
     * Smallest edge and lowest quality; maxEdge and quality both rise from entry to entry.
     */
    PETIT("Petit", "réseaux · Insta", maxEdge = 1080, quality = 85, labelRes = R.string.send_size_small, hintRes = R.string.send_size_small_hint),
    MOYEN("Moyen", "site web", maxEdge = 2048, quality = 88, labelRes = R.string.send_size_medium, hintRes = R.string.send_size_medium_hint),
    /**
     * Largest preset, 4096 px at quality 92.
     */
    PLEIN("Plein", "pleine réso", maxEdge = 4096, quality = 92, labelRes = R.string.send_size_full, hintRes = R.string.send_size_full_hint),
}
