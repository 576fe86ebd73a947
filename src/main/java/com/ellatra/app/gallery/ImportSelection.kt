/*
 * Saves the chosen photos in order with one attempt each, then recounts photos and reports how
 * many were saved.
 */
package com.ellatra.app.gallery

internal suspend fun GalleryViewModel.runImportSelection(
    items: List<PhotoItem>,
    onDone: (saved: Int) -> Unit,
    onProgress: (step: Int, total: Int) -> Unit,
) {
    var saved = 0
    for ((idx, item) in items.withIndex()) {
        if (saveOriginalToPhone(item)) {
            markSaved(item.handle)
            saved++
        }
        // Progress also advances after a failed save, so the last step always equals the list
        // size.
        onProgress(idx + 1, items.size)
    }
    recountPhotos()
    onDone(saved)
}
