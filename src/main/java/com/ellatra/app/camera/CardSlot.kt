package com.ellatra.app.camera

/**
 * One card slot on the camera, with its photo count and newest capture time.
 */
data class CardSlot(
    val id: Int,
    val label: String,
    val count: Int,
    val newestAt: Long,
)
