package com.ellatra.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Loads the studio logo as a preview bitmap.
 *
 *  - [logoUri] holds a freshly picked image Uri that is read through the ContentResolver.
 *  - [existingLogo] is a previously stored logo: either a bare absolute file path or a Uri string.
 *
 * Any failure while loading yields null.
 */
internal fun loadLogoBitmap(
    context: android.content.Context,
    existingLogo: String?,
    logoUri: MutableState<Uri?>,
): androidx.compose.ui.graphics.ImageBitmap? {
    // Any exception thrown while loading, such as a missing file or an unreadable Uri, ends up as
    // null through getOrNull.
    return runCatching {
        // A picked Uri takes priority over existingLogo, so a new choice previews before it is
        // saved.
        val picked = logoUri.value
        if (picked != null) {
            // Freshly picked, not yet saved → read directly from the picked Uri.
            context.contentResolver.openInputStream(picked)?.use { stream ->
                android.graphics.BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        } else if (existingLogo != null) {
            if (existingLogo.startsWith("/")) {
                // Bare absolute file path.
                android.graphics.BitmapFactory.decodeFile(existingLogo)?.asImageBitmap()
            } else {
                // Anything else is parsed as a Uri and read through the ContentResolver.
                val uri = android.net.Uri.parse(existingLogo)
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    android.graphics.BitmapFactory.decodeStream(stream)?.asImageBitmap()
                }
            }
        } else null
    }.getOrNull()
}
