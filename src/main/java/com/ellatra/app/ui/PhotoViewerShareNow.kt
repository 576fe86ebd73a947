/*
 * Adapts the viewer's captured scope, model, item, context and share states into a function of one
 * SendSize, so choosing a size forwards everything unchanged to onSendSizeSelected.
 */
package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import java.io.File
import kotlinx.coroutines.CoroutineScope

class PhotoViewerShareNow(
	val scope: CoroutineScope,
	val model: GalleryViewModel,
	val item: PhotoItem,
	val context: Context,
	val sharing: MutableState<Boolean>,
	val showSend: MutableState<Boolean>,
	val pendingShare: MutableState<List<File>?>
) : Function1<SendSize, Unit> {
	override fun invoke(size: SendSize) {
		onSendSizeSelected(scope, model, item, context, sharing, showSend, pendingShare, size)
	}
}
