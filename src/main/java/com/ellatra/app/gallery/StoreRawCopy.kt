package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.util.RawCache

/**
 * Stores a RAW copy in the cache, within the device's cache budget and keeping the
 * pinned keys. Returns whether the store succeeded.
 */
fun storeRawCopy(viewModel: GalleryViewModel, ctx: Application, key: String, bytes: ByteArray): Boolean =
    RawCache.put(ctx, key, bytes, viewModel.cacheBudgetBytes(), viewModel.pinnedRawKeys())
