package com.ellatra.app.edit

/** An optional flash for a [Look]. The 33³ look LUT ships as the asset
 *  assets/flash/<id>.lut, which [id] names; [bounce] is the strength of the
 *  local micro-contrast (relief) applied with it, [clarity] the clarity it adds. */
data class FlashSpec(
    val id: String,
    val clarity: Float,
    val bounce: Float
)
