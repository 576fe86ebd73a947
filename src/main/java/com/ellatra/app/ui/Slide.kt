/*
 * Immutable value bundling one slide's icon with its three text strings.
 */
package com.ellatra.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Slide(val icon: ImageVector, val eyebrow: String, val title: String, val body: String)
