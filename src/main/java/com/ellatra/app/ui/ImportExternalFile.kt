/*
 * Imports a file returned by an external editor and publishes it through the state holder, or
 * shows a toast when the import gives null.
 */
package com.ellatra.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ellatra.app.gallery.GalleryViewModel
import java.io.File

internal suspend fun importExternalFile(
    model: GalleryViewModel,
    uri: Uri,
    context: Context,
    returnedFile: MutableState<File?>,
) {
    val f = model.importExternalEdit(uri)
    if (f != null) {
        returnedFile.value = f
    } else {
        context.toastRaw()
    }
}
