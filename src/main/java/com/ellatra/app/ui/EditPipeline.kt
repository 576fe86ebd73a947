/*
 * Runs an edit through tone mapping and then the flash effect while holding the shared mutex, so
 * these runs never overlap.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.FlashEngine
import com.ellatra.app.edit.ToneCurve
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun runEditPipeline(
    toneMutex: Mutex,
    edit: EditState,
    srcBmp: Bitmap,
): Bitmap = toneMutex.withLock {
    // A neutral tone setting skips the curve and hands the source bitmap straight to the flash
    // step.
    val toned = if (edit.toneNeutral) srcBmp else ToneCurve.apply(
        srcBmp,
        edit.toneHighlights(),
        edit.toneShadows(),
        edit.matte,
        edit.effClarity(),
    )
    FlashEngine.apply(toned, edit)
}
