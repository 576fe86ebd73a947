/*
 * Passes the captured photo's handle to onToggleSelect, giving a no-argument callback bound to
 * that one photo.
 */
package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem

internal class PhotoListToggleSelect(
    private val onToggleSelect: (Int) -> Unit,
    private val item: PhotoItem,
) : (() -> Unit) {
    override fun invoke(): Unit = this.onToggleSelect(this.item.handle)
}
