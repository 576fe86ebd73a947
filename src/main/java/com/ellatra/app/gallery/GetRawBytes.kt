package com.ellatra.app.gallery

import android.app.Application

import com.ellatra.app.util.RawCache

/** Raw original bytes from the byte-budgeted cache, or null if not cached. */
internal fun GalleryViewModel.getRawBytes(key: String): ByteArray? = RawCache.get(getApplication<Application>(), key)
