/*
 * Exposes a capture format's label through a composable function object, with a top-level
 * composable wrapper that delegates to it.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.Composable
import com.ellatra.app.domain.CaptureFormat

internal object CaptureFormatLabel : @Composable (CaptureFormat) -> String {
    @Composable
    override fun invoke(format: CaptureFormat): String = format.label
}

@Composable
internal fun captureFormatLabel(format: CaptureFormat): String = CaptureFormatLabel(format)
