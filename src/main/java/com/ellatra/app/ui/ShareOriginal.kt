/*
 * Prepares the photo at the chosen size's max edge and quality, then closes the send sheet and
 * either queues the files for sharing or explains why none came out.
 */
package com.ellatra.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ellatra.app.R
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import java.io.File

internal suspend fun shareOriginal(
	vm: GalleryViewModel,
	current: PhotoItem,
	size: SendSize,
	context: Context,
	sharing: MutableState<Boolean>,
	showSend: MutableState<Boolean>,
	pendingShare: MutableState<List<File>?>
) {
	sharing.value = true
	val send = vm.prepareOriginal(current, size.maxEdge, size.quality)
	sharing.value = false
	showSend.value = false
	if (send.files.isNotEmpty()) {
		pendingShare.value = send.files
	} else if (send.rawMissing > 0) {
		Toast.makeText(context, vm.rplural(R.plurals.send_raw_missing, send.rawMissing), Toast.LENGTH_LONG).show()
	} else {
		Toast.makeText(context, context.getString(R.string.viewer_preview_unavailable_dot), Toast.LENGTH_LONG).show()
	}
}
