package com.ellatra.app.domain

import com.ellatra.app.R

/** Gallery filter chips. */
enum class GalleryFilter(val label: String, val labelRes: Int) {
    ALL("Tout", R.string.filter_all),
    FAVORITES("Favoris", R.string.filter_favorites),
    RATED("Notées", R.string.filter_rated),
    SAVED("Importées", R.string.filter_saved);

    /** Pure predicate — does this filter keep the given triage state? */
    fun matches(t: TriageState): Boolean = when (this) {
        // SAVED, like ALL, accepts every triage state.
        ALL, SAVED -> true
        FAVORITES -> t.favorite
        // Any rating above zero counts as rated.
        RATED -> t.rating > 0
    }
}
