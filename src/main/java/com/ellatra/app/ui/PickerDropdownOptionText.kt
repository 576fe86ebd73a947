/*
 * Draws one dropdown option's label as composable text in the ink color with the theme's
 * bodyMedium style. The weight is Medium when the option is selected and Normal otherwise, so the
 * current choice stands out in the list.
 */
package com.ellatra.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class PickerDropdownOptionText(
    private val opt: DropOption<*>,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Text(
            text = this.opt.text,
            color = ink,
            fontWeight = if (this.opt.selected) FontWeight.Medium else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
