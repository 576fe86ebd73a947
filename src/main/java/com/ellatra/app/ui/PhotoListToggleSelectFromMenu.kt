/*
 * Passes the captured photo's handle to onToggleSelect, just as PhotoListToggleSelect does, as a
 * no-argument callback for that photo.
 */
package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem

internal class PhotoListToggleSelectFromMenu(
    private val onToggleSelect: (Int) -> Unit,
    private val item: PhotoItem,
) : (() -> Unit) {
    override fun invoke(): Unit = this.onToggleSelect(this.item.handle)
}
