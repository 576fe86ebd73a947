package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap

import com.ellatra.app.util.ImportCache

/** Puts one bitmap into the import cache, limited to the view model's cache budget. */
internal fun GalleryViewModel.cachePut(key: String, bmp: Bitmap) =
    ImportCache.put(getApplication<Application>(), key, bmp, cacheBudgetBytes())
