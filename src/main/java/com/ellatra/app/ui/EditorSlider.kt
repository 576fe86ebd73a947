package com.ellatra.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Three adjacent Longs would compile in any order, so their order must keep matching
 * editorSlider's parameters.
 */
class EditorSlider(
    val active: Long,
    val inactive: Long,
    val thumb: Long,
    val label: String,
    val value: Float,
    val range: ClosedFloatingPointRange<Float>,
    val modifier: Modifier,
    val neutral: Float,
    val enabled: Boolean,
    val onValueChange: (Float) -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Any, Any, Any> {
    /**
     * Casts to Composer and Int throw on other types.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editorSlider(active, inactive, thumb, label, value, range, modifier, neutral, enabled, onValueChange, changed, defaults, p1 as Composer, p2 as Int)
    }
}
