package com.ellatra.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Indlæs logo-bitmap'en fra stien (kan være filsti eller content://-URI).
// Returnerer null ved fejl.
internal suspend fun loadLogoBitmap(path: String, context: Context): ImageBitmap? =
    runCatching {
        // A leading slash means a file path; anything else is parsed as a URI. Any failure yields
        // null.
        if (path.startsWith("/")) BitmapFactory.decodeFile(path)?.asImageBitmap()
        else context.contentResolver.openInputStream(Uri.parse(path))
            ?.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
    }.getOrNull()
