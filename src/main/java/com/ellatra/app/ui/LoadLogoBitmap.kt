/*
 * Decodes a logo image into a Compose ImageBitmap, from an absolute file path or through the
 * content resolver for URI strings. Both overloads wrap decoding in runCatching, so a thrown
 * error, a missing stream or an undecodable image yields null.
 */
package com.ellatra.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope

// Indlæs logo-bitmap'en fra stien (kan være filsti eller content://-URI).
// Returnerer null ved fejl.
internal suspend fun loadLogoBitmap(path: String, context: Context): ImageBitmap? =
    runCatching {
        // A leading slash selects direct file decoding; any other string is parsed as a URI.
        if (path.startsWith("/")) BitmapFactory.decodeFile(path)?.asImageBitmap()
        else context.contentResolver.openInputStream(Uri.parse(path))
            ?.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
    }.getOrNull()

/**
 * A non-null uri wins over existingLogoPath, which follows the same slash-or-URI rule.
 */
internal suspend fun CoroutineScope.loadLogoBitmap(
    uri: Uri?,
    context: Context,
    existingLogoPath: String?,
) : ImageBitmap? =
    runCatching {
        if (uri != null) {
            // use closes the stream even when decoding fails.
            context.contentResolver.openInputStream(uri)?.use { ins ->
                BitmapFactory.decodeStream(ins)?.asImageBitmap()
            }
        } else if (existingLogoPath == null) {
            null
        } else if (existingLogoPath.startsWith("/")) {
            // Chemin fichier absolu
            android.graphics.BitmapFactory.decodeFile(existingLogoPath)?.asImageBitmap()
        } else {
            // URI content ou file
            context.contentResolver.openInputStream(Uri.parse(existingLogoPath))?.use { ins ->
                BitmapFactory.decodeStream(ins)?.asImageBitmap()
            }
        }
    }.getOrNull()
