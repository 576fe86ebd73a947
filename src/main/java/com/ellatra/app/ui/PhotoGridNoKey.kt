package com.ellatra.app.ui

import com.ellatra.app.gallery.PhotoItem

/**
 * Supplies a null key for every photo, so no item gets its own key.
 */
object PhotoGridNoKey : (PhotoItem) -> Any? {
    override fun invoke(item: PhotoItem): Any? = null
}
