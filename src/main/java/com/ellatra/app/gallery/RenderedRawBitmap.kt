package com.ellatra.app.gallery

import android.graphics.Bitmap
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.FlashEngine
import com.ellatra.app.edit.ToneCurve

// The Edit-screen repaint of a finished local RAW develop: tone curve (matte/clarity), then
// Flash. `base` is consumed; every intermediate that is replaced gets recycled. Returns null
// when the pipeline runs out of memory.
fun applyEditedBitmap(edit: EditState, base: Bitmap): Bitmap? {
    // Any OutOfMemoryError in either pass recycles `base` and the toned frame and returns null
    // instead of crashing.
    var toned = base
    return try {
    // No matte and no clarity: the tone-curve pass would not move pixels, so skip it.
    toned = if (edit.matte <= 0f && edit.effClarity() == 0f) {
        base
    } else {
        ToneCurve.apply(base, 0f, 0f, edit.matte, edit.effClarity()) // tone curve (giant res)
    }
    // The apply above returned a new bitmap when it did anything, so `base` is no longer needed.
    if (toned !== base) base.recycle()
    // Local "Flash" pass on the toned frame.
    val res = FlashEngine.apply(toned, edit)
    if (res !== toned) toned.recycle() // same rule one step down the chain
    // The caller owns the result, which is `base` itself when neither pass made a new bitmap.
    res
    } catch (_: OutOfMemoryError) { toned.recycle(); base.recycle(); null }
}
