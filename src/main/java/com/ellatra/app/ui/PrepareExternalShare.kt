/*
 * Prepares one external file for sharing through vm.prepareExternalForShare while busy is set. It
 * clears returnedFile whatever the outcome.
 */
package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellatra.app.gallery.GalleryViewModel
import java.io.File

internal class PrepareExternalShare(
    private val vm: GalleryViewModel,
    private val file: File,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val returnedFile: MutableState<File?>,
    private val pendingShare: MutableState<List<File>?>,
) {

    suspend operator fun invoke() {
        busy.value = true
        val prepared = vm.prepareExternalForShare(file)
        busy.value = false
        // An explicit share clears the returned file.
        returnedFile.value = null
        // A null result queues no share and shows toastRaw instead.
        if (prepared != null) pendingShare.value = listOf(prepared) else toastRaw(context)
    }
}
