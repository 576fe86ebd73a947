/*
 * Groups seven named colours into one immutable value that is passed around as a palette.
 */
package com.ellatra.app.ui

import androidx.compose.ui.graphics.Color

data class GuntherColors(
    val paper: Color,
    val cloud: Color,
    val hairline: Color,
    val ink: Color,
    val inkSoft: Color,
    val onInk: Color,
    val brand: Color,
)
