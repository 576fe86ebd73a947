package com.ellatra.app.gallery

import android.app.Application

import com.ellatra.app.data.OfflineStore

/** Persist a loaded gallery item to the offline store (photo + thumbnail). */
internal fun GalleryViewModel.persistOfflineItem(projectId: String, item: PhotoItem) {
    // Stored under cacheKey(item) within projectId, with the thumbnail taken from the photo.
    OfflineStore.put(getApplication<Application>(), projectId, cacheKey(item), item.photo, item.photo.thumbnail)
}
