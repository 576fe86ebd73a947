/*
 * Waits for the next pointer press, accepting it even when another handler already consumed it.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

internal suspend fun AwaitPointerEventScope.awaitSecondDown(): PointerInputChange =
    awaitFirstDown(requireUnconsumed = false)
