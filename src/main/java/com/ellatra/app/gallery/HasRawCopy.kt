package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.util.RawCache

/**
 * True when the cache holds an entry for [key] and its length counts as a complete
 * copy of [item].
 */
fun hasRawCopy(viewModel: GalleryViewModel, ctx: Application, key: String, item: PhotoItem): Boolean =
    RawCache.has(ctx, key) && viewModel.rawComplete(item, RawCache.length(ctx, key))
