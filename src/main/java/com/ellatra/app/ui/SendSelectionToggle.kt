/*
 * Callable that removes the photo's handle from chosen when sel is true, otherwise adds it.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ellatra.app.gallery.PhotoItem

internal class SendSelectionToggle(
    private val sel: Boolean,
    private val chosen: SnapshotStateList<Int>,
    private val item: PhotoItem,
) : () -> Unit {

    override fun invoke() {
        if (sel) chosen.remove(item.handle) else chosen.add(item.handle)
    }

}
