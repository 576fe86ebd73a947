package com.ellatra.app.gallery

import androidx.annotation.StringRes
import com.ellatra.app.R

/** Filtre sur le type de fichier : JPEG / RAW / tout. */
enum class MediaMode(val label: String, @StringRes val labelRes: Int) {
    /**
     * label is fixed text; labelRes points to a string resource.
     */
    JPEG("JPEG", R.string.media_jpeg),
    RAW("RAW", R.string.media_raw),
    TOUT("Tout", R.string.media_all),
}
