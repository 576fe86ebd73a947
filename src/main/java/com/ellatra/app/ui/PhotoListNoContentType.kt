package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem

object PhotoListNoContentType : (PhotoItem) -> Any? {
    /**
     * Supplies a null content type for every photo, so all photos share one content type.
     */
    override fun invoke(item: PhotoItem): Any? = null
}
