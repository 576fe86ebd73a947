package com.ellatra.app.gallery

import com.ellatra.app.domain.GalleryFilter

/**
 * Applique les filtres de la galerie (état de tri ou photos enregistrées, puis
 * type de fichier) et masque les items supprimés.
 */
internal fun visiblePhotos(
    photos: List<PhotoItem>,
    filter: GalleryFilter,
    mode: MediaMode,
    savedHandles: Set<Int>,
    deletedHandles: Set<Int>,
): List<PhotoItem> = photos.filter { item ->
    item.handle !in deletedHandles &&
        when (filter) {
            // SAVED ignores the triage state: only membership in savedHandles counts.
            GalleryFilter.SAVED -> item.handle in savedHandles
            else -> filter.matches(item.triage)
        } &&
        when (mode) {
            MediaMode.JPEG -> item.photo.isJpeg
            // Anything that is not JPEG counts as RAW here.
            MediaMode.RAW -> !item.photo.isJpeg
            MediaMode.TOUT -> true
        }
}
