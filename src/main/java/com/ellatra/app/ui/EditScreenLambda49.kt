package com.ellatra.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Three adjacent Longs would compile in any order, so their order must keep matching
 * editScreenLambda49's parameters.
 */
class EditScreenLambda49(
    val format: Long,
    val color2: Long,
    val color3: Long,
    val label: String,
    val height: Float,
    val maxWidth: ClosedFloatingPointRange<Float>,
    val contentPadding: Modifier,
    val secondValue: Float,
    val enabled: Boolean,
    val onValueChange: Function1<*, *>,
    val changed: Int,
    val defaults: Int,
) : Function2<Any, Any, Any> {
    /**
     * Casts to Composer and Int throw on other types.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editScreenLambda49(format, color2, color3, label, height, maxWidth, contentPadding, secondValue, enabled, onValueChange, changed, defaults, p1 as Composer, p2 as Int)
    }
}
