package com.ellatra.app.gallery

import com.ellatra.app.camera.CapturedPhoto
import com.ellatra.app.domain.TriageState

/** Merges both photo lists, dropping entries of the second whose name is in the first, newest first. */
internal fun combineItems(
    photos: List<CapturedPhoto>,
    others: List<CapturedPhoto>,
    triage: Map<Int, TriageState>,
): List<PhotoItem> {
    // Only names in photos filter others, so duplicate names within one list are kept.
    val names = photos.mapTo(HashSet()) { it.name }
    return (photos + others.filter { it.name !in names })
        .sortedByDescending { it.capturedAt }
        .map { PhotoItem(it, triage[it.handle] ?: TriageState()) }
}
