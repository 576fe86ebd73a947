package com.ellatra.app.util

import android.content.Context
import java.io.File

/** Uso y limpieza del almacenamiento local efímero. */
object Storage {

    private fun shareDir(context: Context) = File(context.cacheDir, "share")

    /** Bytes que ocupa el caché efímero. */
    fun usedBytes(context: Context): Long {
        val dir = shareDir(context)
        // A missing folder counts as zero bytes.
        if (!dir.exists()) return 0
        return dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    }

    /** Vacía el caché. Devuelve los bytes liberados. Solo afecta las copias locales en caché. */
    fun clear(context: Context): Long {
        val before = usedBytes(context)
        // Removes the "share" folder itself. Nothing here recreates it.
        shareDir(context).deleteRecursively()
        return before
    }
}
