/*
 * Bundles the viewer's item, scope, model, context and send, link, sharing and QR states into a
 * no-argument callback whose call passes them all to onPublishClick.
 */
package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import kotlinx.coroutines.CoroutineScope

class PhotoViewerShowQr(
	val item: PhotoItem,
	val showSend: MutableState<Boolean>,
	val scope: CoroutineScope,
	val deliveryLink: MutableState<String?>,
	val model: GalleryViewModel,
	val sharing: MutableState<Boolean>,
	val showQr: MutableState<Boolean>,
	val context: Context
) : Function0<Unit> {
	override fun invoke() {
		onPublishClick(item, showSend, scope, deliveryLink, model, sharing, showQr, context)
	}
}
