package com.ellatra.app.ui

import android.graphics.Bitmap

// Downscale for preview so the long side is at most 1600px.
internal suspend fun scalePreview(b: Bitmap): Bitmap {
    val max = maxOf(b.width, b.height)
    if (max <= 1600) return b
    // 4000x3000 gives s=0.4, so 1600x1200; very thin sides stay at least 1px.
    val s = 1600f / max
    return Bitmap.createScaledBitmap(
        b,
        (b.width * s).toInt().coerceAtLeast(1),
        (b.height * s).toInt().coerceAtLeast(1),
        true,
    )
}
