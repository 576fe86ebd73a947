package com.ellatra.app.domain

/** Réglages d'un projet. */
data class ProjectSettings(
    val format: CaptureFormat = CaptureFormat.JPEG,
    val rights: RightsMode = RightsMode.WATERMARK_PREVIEW,
    val invoicing: Boolean = true,
    val status: BusinessStatus = BusinessStatus.MICRO,
    val pricePerPhoto: Int = 15,
    val billing: BillingIdentity = BillingIdentity(),
    val watermark: WatermarkConfig = WatermarkConfig(),
    val delivery: Set<DeliveryChannel> = setOf(DeliveryChannel.QR, DeliveryChannel.EMAIL),
)
