/*
 * Passes the captured photo's handle to onToggleFavorite, giving a no-argument callback bound to
 * that one photo.
 */
package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem

internal class PhotoListToggleFavorite(
    private val onToggleFavorite: (Int) -> Unit,
    private val item: PhotoItem,
) : (() -> Unit) {
    override fun invoke(): Unit = this.onToggleFavorite(this.item.handle)
}
