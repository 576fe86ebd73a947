/*
 * Binds an InkToggle to a caller-owned boolean state, so each toggle flips that state.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class WatermarkToggleContent(
    private val wmEnabled: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The handler is remembered per state object and negates whatever value the state holds at
        // click time.
        InkToggle(
            checked = this.wmEnabled.value,
            onToggle = remember(this.wmEnabled) { { this.wmEnabled.value = !this.wmEnabled.value } },
        )
    }
}
