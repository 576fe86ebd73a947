/*
 * Exports a photo for an external editor and launches that editor, showing a toast when the export
 * gives no file or the launch throws.
 */
package com.ellatra.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import com.ellatra.app.util.Sharing
import java.io.File

internal suspend fun exportForEdit(
    model: GalleryViewModel,
    item: PhotoItem,
    context: Context,
    externalFile: MutableState<File?>,
    editLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    val f = model.exportForExternalEdit(item)
    if (f != null) {
        // The file is stored before launching, so it stays set even if the launch then fails.
        externalFile.value = f
        // runCatching turns any exception from building or launching the intent into a toast
        // instead of a crash.
        if (runCatching { editLauncher.launch(Sharing.editIntent(context, f)) }.isFailure) {
            context.toastRaw()
        }
    } else {
        context.toastRaw()
    }
}
