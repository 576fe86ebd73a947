package com.ellatra.app.gallery

import android.app.Application

import com.ellatra.app.util.RawCache

/** Store fetched RAW bytes in the byte-budgeted cache, passing along the pinned RAW keys. */
internal fun GalleryViewModel.storeFreshRaw(key: String, fresh: ByteArray): Boolean =
    RawCache.put(getApplication<Application>(), key, fresh, cacheBudgetBytes(), pinnedRawKeys())
