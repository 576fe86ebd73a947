package com.ellatra.app.ui

import androidx.compose.runtime.MutableState
import kotlin.ranges.ClosedFloatingPointRange

class EditScreenLambda45(
    val onChange: Function1<*, *>,
    val label: Function2<*, *, *>,
    val range: String,
    val clampToBounds: ClosedFloatingPointRange<Float>,
    val isSpeedGraph: MutableState<*>,
) : Function1<Float, Any> {
    /**
     * The Float argument needs no cast and is passed last, after the five captured values.
     */
    override fun invoke(p1: Float): Any {
        return editScreenLambda45(onChange, label, range, clampToBounds, isSpeedGraph, p1)
    }
}
