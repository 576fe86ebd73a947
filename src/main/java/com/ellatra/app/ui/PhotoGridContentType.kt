/*
 * Looks up the photo at the given index in items and returns its content type from the supplied
 * lambda, giving the index-based form a lazy grid asks for.
 */
package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem

class PhotoGridContentType(
    private val contentType: (PhotoItem) -> Any?,
    private val items: List<PhotoItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
