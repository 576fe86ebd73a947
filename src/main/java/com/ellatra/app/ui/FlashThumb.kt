package com.ellatra.app.ui

import android.graphics.Bitmap
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.FlashEngine
import com.ellatra.app.edit.Look
import kotlin.math.max

// Downscales the edited bitmap so its longer side is at most 240px, then applies the look's LUT
// at the current filter intensity to produce a filter thumbnail.
internal fun flashThumb(edited: Bitmap, flashLook: Look, previewEdit: EditState): Bitmap {
    // For example, 1200x800 gives f = 0.2 and a 240x160 thumb. Images already within 240px are
    // used as they are, never upscaled.
    val f = 240f / max(edited.width, edited.height)
    val thumb = if (f < 1f)
        Bitmap.createScaledBitmap(
            edited,
            (edited.width * f).toInt().coerceAtLeast(1),
            (edited.height * f).toInt().coerceAtLeast(1),
            true
        )
    else edited
    return FlashEngine.applyLutOnly(thumb, flashLook, previewEdit.filterIntensity)
}
