package com.ellatra.app.edit

/**
 * RAW develop parameters. Defaults are 5500K temperature and 0 for every
 * other channel.
 */
data class RawParams(
    val temperatureK: Float = 5500f,
    val tint: Float = 0f,
    val exposureEV: Float = 0f,
    val contrast: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val whites: Float = 0f,
    val blacks: Float = 0f,
    val vibrance: Float = 0f,
    val saturation: Float = 0f,
)
