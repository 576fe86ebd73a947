/*
 * Renders the same edit with its look removed, holding the raw mutex and then the GL gate, and
 * returns whatever the renderer yields, including null.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.RawRenderer
import com.ellatra.app.edit.toRawParams
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class NeutralRenderTask(
    private val rawMutex: Mutex,
    private val rr: RawRenderer,
    private val edit: EditState
) {
    suspend fun render(): Bitmap? {
        rawMutex.withLock {
            // Same edit with the look cleared
            val neutralEdit = edit.copy(look = null)
            // The locks are taken in the same order as in the full render: raw mutex first, then
            // the GL gate.
            return RawRenderer.glGate.withLock { rr.render(neutralEdit.toRawParams()) }
        }
    }
}
