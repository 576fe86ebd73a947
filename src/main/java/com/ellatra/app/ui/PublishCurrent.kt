/*
 * Publishes the current photo as a one-item delivery and keeps the sharing flag raised while the
 * call runs.
 */
package com.ellatra.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ellatra.app.R
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem

internal suspend fun publishCurrent(
	vm: GalleryViewModel,
	current: PhotoItem,
	sharing: MutableState<Boolean>,
	deliveryLink: MutableState<String?>,
	context: Context,
	showQr: MutableState<Boolean>
) {
	sharing.value = true
	val result = vm.createDelivery(listOf(current))
	sharing.value = false
	if (result.isSuccess) {
		deliveryLink.value = result.getOrThrow().clientUrl
	}
	val e = result.exceptionOrNull()
	// A failure closes the QR view and toasts the error's message, or a generic text when the
	// error has none.
	if (e != null) {
		showQr.value = false
		val message = e.message ?: context.getString(R.string.gal_publish_failed)
		Toast.makeText(context, message, Toast.LENGTH_LONG).show()
	}
}
