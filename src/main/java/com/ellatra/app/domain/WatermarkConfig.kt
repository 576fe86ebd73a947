/*
 * Describes a project's watermark: disabled by default, with no logo, anchored bottom-right,
 * sizePct 24 and opacityPct 70.
 */
package com.ellatra.app.domain

data class WatermarkConfig(
    val enabled: Boolean = false,
    val logoUri: String? = null,
    val position: WatermarkPosition = WatermarkPosition.BOTTOM_RIGHT,
    val sizePct: Int = 24,
    val opacityPct: Int = 70,
    val offsetX: Int = 0,
    val offsetY: Int = 0,
)
