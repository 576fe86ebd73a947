/*
 * Holds thirteen float adjustments for an image edit, each defaulting to 0f, so FilterDeltas()
 * gives the all-zero set.
 */
package com.ellatra.app.edit

/**
 * As a data class, copy(sat = 0.2f) changes one value and keeps the others.
 */
data class FilterDeltas(
    val exposure: Float = 0f,
    val contrast: Float = 0f,
    val warmth: Float = 0f,
    val tint: Float = 0f,
    val sat: Float = 0f,
    val fade: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val whites: Float = 0f,
    val blacks: Float = 0f,
    val grain: Float = 0f,
    val skinGlow: Float = 0f,
    val vignette: Float = 0f
)
