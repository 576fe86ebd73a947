/*
 * Caches RAW bytes in RawCache within the byte budget, passing along the pinned RAW keys.
 */
package com.ellatra.app.gallery

import android.app.Application

import com.ellatra.app.util.RawCache

internal fun GalleryViewModel.putRawBytes(key: String, fresh: ByteArray): Boolean =
    RawCache.put(getApplication<Application>(), key, fresh, cacheBudgetBytes(), pinnedRawKeys())
