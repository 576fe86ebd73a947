/*
 * Turns sliderValueChange into a Float callback. Each new slider value is forwarded together with
 * the captured onChange, hud, label, range and dragging holder.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.MutableState
import kotlin.ranges.ClosedFloatingPointRange

class SliderValueChange(
    val onChange: (Float) -> Unit,
    val hud: (String?, String) -> Unit,
    val label: String,
    val range: ClosedFloatingPointRange<Float>,
    val dragging: MutableState<Boolean>,
) : Function1<Float, Any> {
    override fun invoke(p1: Float): Any {
        return sliderValueChange(onChange, hud, label, range, dragging, p1)
    }
}
