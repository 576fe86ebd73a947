package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.OfflineStore
import com.ellatra.app.util.ImportCache
import com.ellatra.app.util.RawCache

/** Supprime la copie de la photo [item] du cache local (import + RAW) et de l'offline. */
internal fun removeLocalCopy(viewModel: GalleryViewModel, item: PhotoItem) {
    val ctx = viewModel.getApplication<Application>()
    val key = viewModel.cacheKey(item)
    ImportCache.remove(ctx, key); RawCache.remove(ctx, key)
    // With no current project, the offline copy stays and only the two caches are cleared.
    viewModel._currentProject.value?.id?.let { OfflineStore.remove(ctx, it, key, item.photo.name) }
}
