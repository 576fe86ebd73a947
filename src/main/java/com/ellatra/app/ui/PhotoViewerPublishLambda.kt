package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import kotlinx.coroutines.CoroutineScope

/**
 * Takes no argument; each call forwards the captured item, states, scope and context to
 * onPublishClick in this order.
 */
class PhotoViewerPublishLambda(
	val `$item`: PhotoItem,
	val `$showSend$delegate`: MutableState<Boolean>,
	val `$scope`: CoroutineScope,
	val `$deliveryLink$delegate`: MutableState<String?>,
	val `$model`: GalleryViewModel,
	val `$sharing$delegate`: MutableState<Boolean>,
	val `$showQr$delegate`: MutableState<Boolean>,
	val `$context`: Context
) : Function0<Unit> {
	override fun invoke() {
		onPublishClick(`$item`, `$showSend$delegate`, `$scope`, `$deliveryLink$delegate`, `$model`, `$sharing$delegate`, `$showQr$delegate`, `$context`)
	}
}
