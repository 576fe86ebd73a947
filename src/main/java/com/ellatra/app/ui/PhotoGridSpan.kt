/*
 * Lets a per-photo span function serve as the lazy grid's index-based span callback: the photo at
 * the index is fetched from items and passed, with the unchanged span scope, to span.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ellatra.app.gallery.PhotoItem

class PhotoGridSpan(
    private val span: (LazyGridItemSpanScope, PhotoItem) -> GridItemSpan,
    private val items: List<PhotoItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = this.span(scope, this.items[index])
}
