/*
 * Reads one pointer gesture for the inspect view and sorts it into a tap, drag, zoom or long press
 * within the long-press timeout, then handles that kind until every pointer lifts. A tap waits
 * briefly for a second down: a double tap toggles zoom, and a single tap calls onTap. A long press
 * shows the original while held. Pinches and drags while zoomed update the shared scale, kept
 * between 1 and 6, and the offset. An unzoomed drag becomes either a frame grow or a swipe that
 * fires a callback on release.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/** Gesture handling for the full-screen inspect view. */
internal suspend fun AwaitPointerEventScope.inspectViewGestures(
    onTap: (() -> Unit)?,
    growRight: Boolean,
    onFrameGrow: ((Float) -> Unit)?,
    onFrameReset: (() -> Unit)?,
    onNext: (() -> Unit)?,
    onPrev: (() -> Unit)?,
    onDismiss: (() -> Unit)?,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    showOriginal: MutableState<Boolean>
) {
    // Passing requireUnconsumed = false starts the gesture even if another handler already
    // consumed the down.
    val down0 = awaitFirstDown(requireUnconsumed = false)
    val slop = viewConfiguration.touchSlop
    var total = Offset.Zero
    var pointers = 1
    var mode = 0 // 0 undecided, 1 frame grow, 2 swipe
    // If the timeout expires, the block returns null and the elvis maps that to "longpress".
    val kind = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            if (event.changes.none { it.pressed }) return@withTimeoutOrNull "tap"
            // More changes than pointers seen so far means a second finger has joined.
            if (event.changes.size <= pointers) {
                event.changes.firstOrNull { it.id == down0.id }?.let {
                    // Only the first finger's movement is summed, and the drag branch keeps using
                    // this running total.
                    total += it.positionChange()
                    if (total.getDistance() > slop) {
                        return@withTimeoutOrNull "drag"
                    }
                }
            } else {
                pointers = event.changes.size
                return@withTimeoutOrNull "zoom"
            }
        }
        @Suppress("UNREACHABLE_CODE") null
    } ?: "longpress"

    when (kind) {
        "tap" -> {
            // A second down within 220 ms counts as a double tap; otherwise the tap fires after
            // the wait.
            val second = withTimeoutOrNull(220) { awaitFirstDown() }
            if (second != null) {
                // For example, scale 1.5 resets to 1 and scale 1 becomes 2; the 1.05 margin
                // absorbs slight pinch leftovers.
                if (scale.value > 1.05f) scale.value = 1f
                else scale.value = 2f
                offset.value = Offset.Zero
                // Waiting here for the release keeps the second tap's up from starting a new
                // gesture.
                while (true) {
                    val e = awaitPointerEvent()
                    if (e.changes.none { it.pressed }) break
                }
            } else onTap?.invoke()
        }
        "longpress" -> { // show the original photo while held
            showOriginal.value = true
            while (true) {
                if (awaitPointerEvent().changes.none { it.pressed }) break
            }
            showOriginal.value = false
        }
        "zoom" -> while (true) {
            val e = awaitPointerEvent()
            val z = e.calculateZoom()
            if (z != 1f) scale.value = (scale.value * z).coerceIn(1f, 6f)
            // At scale 1 the offset snaps to zero, so the unzoomed image stays centred.
            offset.value = if (scale.value > 1f) offset.value + e.calculatePan() else Offset.Zero
            e.changes.forEach { it.consume() }
            if (e.changes.none { it.pressed }) break
        }
        "drag" -> if (scale.value > 1f) {
            // Movement gathered during classification is applied first, so the image does not lag
            // the finger.
            offset.value += total
            while (true) {
                val e = awaitPointerEvent()
                val z = e.calculateZoom()
                if (z != 1f) scale.value = (scale.value * z).coerceIn(1f, 6f)
                offset.value += e.calculatePan()
                e.changes.forEach { it.consume() }
                if (e.changes.none { it.pressed }) break
            }
        } else {
            while (true) {
                val e = awaitPointerEvent()
                e.changes.firstOrNull { it.id == down0.id }?.let {
                    total += it.positionChange(); it.consume()
                }
                // The mode is chosen only once, after 36 px; for example, total (50, 10) with
                // growRight counts as horizontal and gives mode 1 if onFrameGrow is set.
                if (mode == 0 && total.getDistance() > 36f) {
                    val horizontal = total.x > 0f && total.x > abs(total.y)
                    val vertical = total.y > 0f && total.y > abs(total.x)
                    mode = if ((if (growRight) horizontal else vertical) && onFrameGrow != null) 1 else 2
                }
                if (mode == 1) {
                    // For example, a 300 px drag across a 1000 px width gives 0.3.
                    val frac = if (growRight)
                        (total.x / size.width.toFloat()) else (total.y / size.height.toFloat())
                    onFrameGrow?.invoke(frac.coerceIn(0f, 1f))
                }
                if (e.changes.none { it.pressed }) break
            }
            val dx = total.x; val dy = total.y
            when {
                // A frame grow only resets on release and never navigates.
                mode == 1 -> onFrameReset?.invoke()
                // With growRight, only a leftward swipe past 70 px counts, and it goes to the next
                // item.
                growRight -> if (dx < -70f && abs(dx) > abs(dy)) onNext?.invoke()
                else -> when {
                    (dx > 70f || dx < -70f) && abs(dx) > abs(dy) ->
                        if (dx < 0f) onNext?.invoke() else onPrev?.invoke()
                    // A downward swipe dismisses only when no frame grow handler exists.
                    dy > 110f && dy > abs(dx) && onFrameGrow == null -> onDismiss?.invoke()
                }
            }
        }
    }
}
