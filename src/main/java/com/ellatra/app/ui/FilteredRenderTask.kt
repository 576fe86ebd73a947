/*
 * Renders the full edit under the shared raw mutex: a GL raw render, an optional tone pass and
 * then the flash pass, recycling each replaced intermediate bitmap.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.FlashEngine
import com.ellatra.app.edit.RawRenderer
import com.ellatra.app.edit.ToneCurve
import com.ellatra.app.edit.toRawParams
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FilteredRenderTask(
    private val rawMutex: Mutex,
    private val rr: RawRenderer,
    private val edit: EditState
) {
    suspend fun render(): Bitmap? {
        rawMutex.withLock {
            // GL work is serialized through the renderer's shared gate
            val base = RawRenderer.glGate.withLock { rr.render(edit.toRawParams()) } ?: return null
            // The tone pass runs only for a positive matte or a nonzero clarity, and its input is
            // recycled after the new bitmap is returned.
            val tonedBitmap = if (edit.matte > 0f || edit.effClarity() != 0f) {
                ToneCurve.apply(base, 0f, 0f, edit.matte, edit.effClarity()).also { base.recycle() }
            } else base
            val processed = FlashEngine.apply(tonedBitmap, edit)
            // The reference check stops a bitmap that the flash pass returned unchanged from being
            // recycled.
            if (processed !== tonedBitmap) tonedBitmap.recycle()
            return processed
        }
    }
}
