package com.ellatra.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Follows a gesture that began with [down] and classifies it: "zoom" as soon as two or more
 * pointers have been pressed at once, "tap" when [down] lifts or is no longer reported, and
 * "drag" once its accumulated movement in [pan] exceeds [slop].
 */
internal suspend fun AwaitPointerEventScope.awaitOutcome(
    down: PointerInputChange, slop: Float,
    maxPointers: Ref.IntRef, pan: Ref.ObjectRef<Offset>
): String {
    while (true) {
        val event = awaitPointerEvent()
        // Keeps the highest pressed count seen, including any value passed in, so an earlier
        // second finger still forces zoom.
        maxPointers.element = max(maxPointers.element, event.changes.count { it.pressed })
        if (maxPointers.element >= 2) return "zoom"

        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) return "tap"

        // Movement adds up across events, so slop is compared with the total offset rather than
        // each step.
        pan.element = pan.element + change.positionChange()
        if (pan.element.getDistance() > slop) return "drag"
    }
}
