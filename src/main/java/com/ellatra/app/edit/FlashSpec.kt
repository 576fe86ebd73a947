package com.ellatra.app.edit

/** An optional flash for a [Look]. The 33³ look LUT ships as the asset
 *  assets/flash/<id>.lut, which [id] names; [relief] is the strength of the
 *  local micro-contrast applied with it. */
data class FlashSpec(
    val id: String,
    val clarity: Float,
    val relief: Float
)
