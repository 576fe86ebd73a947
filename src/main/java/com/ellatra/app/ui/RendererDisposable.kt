/*
 * Compose effect result that releases the renderer when the effect is disposed; a null renderer
 * makes disposal do nothing.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.ellatra.app.edit.RawRenderer

internal class RendererDisposable(private val rawRenderer: RawRenderer?) : DisposableEffectResult {
    override fun dispose() {
        rawRenderer?.release()
    }
}
