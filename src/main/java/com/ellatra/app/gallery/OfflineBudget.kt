package com.ellatra.app.gallery

import com.ellatra.app.util.ImportCache

/**
 * Évite le débordement disque : libère le cache d'import au-delà du plafond
 * choisi ([cacheBudgetBytes]).
 */
internal fun GalleryViewModel.enforceOfflineBudget() {
    // The budget is read on every call, so a changed ceiling applies at the next run.
    val budget = cacheBudgetBytes()
    ImportCache.enforceBudget(getApplication(), budget)
}
