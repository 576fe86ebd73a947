package com.ellatra.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

private fun loadLogoBitmap(path: String, context: Context): Bitmap? = runCatching {
    // A leading slash is read as a file path; anything else is parsed as a URI.
    if (path.startsWith("/"))
        BitmapFactory.decodeFile(path)
    else
        context.contentResolver.openInputStream(Uri.parse(path))?.use { ins ->
            BitmapFactory.decodeStream(ins)
        }
}.getOrNull()
