/*
 * Draws the photo cell at one index of items in a lazy grid. Selected and sent state come from
 * whether the photo's handle is in selection or sentHandles. The three callbacks are bound to that
 * photo before PhotoCell receives them.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ellatra.app.gallery.PhotoItem

class PhotoGridItemContent(
    private val items: List<PhotoItem>,
    private val photos: List<PhotoItem>,
    private val selection: Set<Int>,
    private val selecting: Boolean,
    private val sentHandles: Set<Int>,
    private val onOpen: (Int) -> Unit,
    private val onToggleSelect: (Int) -> Unit,
    private val onToggleFavorite: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = this.items[index]
        // Open reports the photo's position in photos, not its index in items, so the two lists
        // may differ; if the photo is absent from photos, indexOf yields -1 and that value is what
        // onOpen receives.
        val idx = this.photos.indexOf(item)
        PhotoCell(
            item = item,
            selected = item.handle in this.selection,
            selecting = selecting,
            sent = item.handle in this.sentHandles,
            onOpen = { this.onOpen(idx) },
            onToggleSelect = { this.onToggleSelect(item.handle) },
            onToggleFavorite = { this.onToggleFavorite(item.handle) },
        )
    }
}
