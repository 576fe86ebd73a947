package com.ellatra.app.ui

import androidx.compose.runtime.MutableState
import kotlin.ranges.ClosedFloatingPointRange

class SliderValueChange(
    val onChange: Function1<*, *>,
    val hud: Function2<*, *, *>,
    val label: String,
    val range: ClosedFloatingPointRange<Float>,
    val dragging: MutableState<*>,
) : Function1<Float, Any> {
    /**
     * The Float argument needs no cast and is passed last, after the five captured values.
     */
    override fun invoke(p1: Float): Any {
        return sliderValueChange(onChange, hud, label, range, dragging, p1)
    }
}
