/*
 * Groups a color, a pulsing flag and two text lines.
 */
package com.ellatra.app.ui

import androidx.compose.ui.graphics.Color

internal data class StatusVisual(
    val color: Color, val pulsing: Boolean, val title: String, val subtitle: String,
)
