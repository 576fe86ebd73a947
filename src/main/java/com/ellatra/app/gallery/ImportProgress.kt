package com.ellatra.app.gallery

/**
 * Progression d'un import : nombre d'éléments déjà traités ([done]) sur le
 * total demandé ([total]).
 */
data class ImportProgress(val done: Int, val total: Int)
