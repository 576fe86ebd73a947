/*
 * Looks up the photo at a grid index in items and returns the key that key gives for it.
 */
package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem

class PhotoGridItemKey(
    private val key: (PhotoItem) -> Any,
    private val items: List<PhotoItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
