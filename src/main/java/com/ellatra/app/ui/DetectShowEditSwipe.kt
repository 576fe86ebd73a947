package com.ellatra.app.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectShowEditSwipe(showEdit: MutableState<Boolean>) {
	// Sums the drag deltas of one gesture, where negative means upward, and resets when the
	// gesture ends or is cancelled.
	var total = 0.0f
	// An upward drag of more than 60 px opens the editor
	detectVerticalDragGestures(onDragEnd = {
		if (total < -60.0f) {
			showEdit.value = true
		}
		total = 0.0f
	}, onDragCancel = { total = 0.0f }, onVerticalDrag = { _, dragAmount ->
		total += dragAmount
	})
}
