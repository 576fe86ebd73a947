/*
 * Looks up RAW bytes stored in RawCache under the given key.
 */
package com.ellatra.app.gallery

import android.app.Application

import com.ellatra.app.util.RawCache

internal fun GalleryViewModel.readCachedRaw(key: String): ByteArray? =
    RawCache.get(getApplication<Application>(), key)
