package com.ellatra.app.gallery

import android.app.Application

import com.ellatra.app.R
import com.ellatra.app.util.RawCache

/**
 * Imports the given photos one after another, retrying each up to three times, publishes the
 * progress while running and a summary report at the end.
 */
internal suspend fun GalleryViewModel.runImportInBackground(
    firstHandle: Int?,
    items: List<PhotoItem>,
) {
    // The photo with firstHandle goes first, then the rest.
    val orderedItems = if (firstHandle == null) items
        else items.filter { it.handle == firstHandle } + items.filter { it.handle != firstHandle }

    // The total includes photos that are later skipped as already saved and cached.
    _importProgress.value = ImportProgress(0, orderedItems.size)
    var done = 0
    var failed = 0
    for (item in orderedItems) {
        // Skip photos that are already saved and present in the raw cache.
        if (item.handle !in _savedHandles.value || !RawCache.has(getApplication<Application>(), cacheKey(item))) {
            var ok = false; var attempt = 0
            // Up to three attempts per photo.
            while (!ok && attempt < 3) { ok = saveOriginalToPhone(item); attempt++ }
            // A photo counts as failed only after all three attempts return false.
            if (ok) markSaved(item.handle) else failed++
        }
        // Advances for skipped and failed photos too, so progress always reaches the total.
        done++; _importProgress.value = ImportProgress(done, orderedItems.size)
        checkCacheBudget()
    }
    recountPhotos()
    _importProgress.value = null
    _importReport.value = if (failed == 0)
        // The count here is every photo, including skipped ones, not just newly saved ones.
        getApplication<Application>().resources.getQuantityString(R.plurals.gvm_import_done, orderedItems.size, orderedItems.size)
    else rstr(R.string.gvm_import_failed, failed)
}
