package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem

object PhotoListNoKey : (PhotoItem) -> Any? {
    /**
     * Supplies a null key for every photo, so no item gets its own key.
     */
    override fun invoke(item: PhotoItem): Any? = null
}
