package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem

/**
 * Supplies a null content type for every photo, so all photos share one content type.
 */
object PhotoGridNoContentType : (PhotoItem) -> Any? {
    override fun invoke(item: PhotoItem): Any? = null
}
