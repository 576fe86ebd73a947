package com.ellatra.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ellatra.app.R
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem

internal suspend fun publishCurrent(
	`$vm`: GalleryViewModel,
	`$cur`: PhotoItem,
	`$sharing$delegate`: MutableState<Boolean>,
	`$deliveryLink$delegate`: MutableState<String?>,
	`$context`: Context,
	`$showQr$delegate`: MutableState<Boolean>
) {
	// The busy flag covers only createDelivery for this single item.
	`$sharing$delegate`.value = true
	val result = `$vm`.createDelivery(listOf(`$cur`))
	`$sharing$delegate`.value = false
	if (result.isSuccess) {
		`$deliveryLink$delegate`.value = result.getOrThrow().clientUrl
	}
	// A failure hides the QR view and toasts the exception message, or a stock text when it has
	// none.
	val e = result.exceptionOrNull()
	if (e != null) {
		`$showQr$delegate`.value = false
		val message = e.message ?: `$context`.getString(R.string.gal_publish_failed)
		Toast.makeText(`$context`, message, Toast.LENGTH_LONG).show()
	}
}
