/*
 * Removes each item's local copies from the import and RAW caches, keyed by the view model's cache
 * key, plus its offline copy when a project is open.
 */
package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.OfflineStore
import com.ellatra.app.util.ImportCache
import com.ellatra.app.util.RawCache

/**
 * Supprime en lot les copies LOCALES (cache import + RAW + offline) des [items].
 */
internal fun removeLocalCopies(viewModel: GalleryViewModel, items: List<PhotoItem>) {
    val ctx = viewModel.getApplication<Application>()
    // Read once for the whole batch; when no project is current it is null, so only the image
    // caches are cleared.
    val pid = viewModel._currentProject.value?.id
    for (item in items) {
        val key = viewModel.cacheKey(item)
        ImportCache.remove(ctx, key); RawCache.remove(ctx, key)
        pid?.let { OfflineStore.remove(ctx, it, key, item.photo.name) }
    }
}
