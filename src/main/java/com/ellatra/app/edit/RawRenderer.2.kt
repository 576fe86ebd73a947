package com.ellatra.app.edit

/** Maps the combined edit adjustments onto the params used by the RAW path. */
fun EditState.toRawParams(): RawParams {
    val p = combined()
    // A combined temperature of 0 maps to 5500, and each unit adds 3000.
    return RawParams(
        temperature = 5500f + p.temperature * 3000f,
        tint = p.tint * 100f,
        exposure = p.exposure * 2f,
        contrast = p.contrast * 100f,
        highlights = p.highlights * 100f,
        shadows = p.shadows * 100f,
        whites = p.whites * 100f,
        blacks = p.blacks * 100f,
        vibrance = this.vibrance * 100f,
        saturation = p.saturation * 100f,
    )
}
