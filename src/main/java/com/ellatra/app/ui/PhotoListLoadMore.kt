package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Calls onLoadMore on every emitted index in the last six. With 30 photos, that is index 24 or
 * higher. An empty list never requests more.
 */
internal class PhotoListLoadMore<T>(
    private val photos: List<PhotoItem>,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    // Requests more photos once the emitted index reaches the last six items.
    override suspend fun emit(value: Int): Unit = if (this.photos.isNotEmpty() && value >= this.photos.size - 6) {
        onLoadMore()
    } else {
        Unit
    }
}
