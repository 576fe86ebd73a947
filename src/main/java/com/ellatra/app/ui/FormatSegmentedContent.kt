/*
 * Shows every CaptureFormat as a segmented control bound to a caller-owned state, with labels from
 * captureFormatLabel.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ellatra.app.domain.CaptureFormat

internal class FormatSegmentedContent(
    private val formatState: MutableState<CaptureFormat>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Options follow the enum's declaration order. Picking one writes it into the state,
        // through a handler remembered per state object.
        Segmented(
            options = CaptureFormat.entries,
            selected = this.formatState.value,
            label = { captureFormatLabel(it) },
            onSelect = remember(this.formatState) { { v: CaptureFormat -> this.formatState.value = v } },
        )
    }
}
