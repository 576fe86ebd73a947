package com.ellatra.app.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Positive dy is downward, so only a net downward drag beyond 120 px dismisses. Reset after every
 * drag end or cancel.
 */
internal suspend fun PointerInputScope.detectBottomSheetDrag(
    onDismiss: () -> Unit,
) {
    // Accumulated vertical drag distance since the last drag end or cancel
    var offsetY = 0f
    detectVerticalDragGestures(
        onDragEnd = {
            if (offsetY > 120f) onDismiss()
            offsetY = 0f
        },
        onDragCancel = { offsetY = 0f },
        onVerticalDrag = { _, dy -> offsetY += dy },
    )
}
