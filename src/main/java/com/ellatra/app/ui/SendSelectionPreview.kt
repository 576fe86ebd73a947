/*
 * Fills the produced state with the grid preview bitmap that the view model returns for one photo.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap

import androidx.compose.runtime.ProduceStateScope

import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem

internal suspend fun ProduceStateScope<Bitmap?>.loadSendSelectionPreview(
    vm: GalleryViewModel,
    item: PhotoItem,
) {
    value = vm.gridPreview(item)
}
