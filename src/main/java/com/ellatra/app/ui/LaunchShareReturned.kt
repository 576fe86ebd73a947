package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellatra.app.gallery.GalleryViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the holders busy, returnedFile and pendingShare rather than their values, so
 * launchShareReturned reads their contents at call time.
 */
class LaunchShareReturned(
    val scope: CoroutineScope,
    val model: GalleryViewModel,
    val file: File,
    val context: Context,
    val busy: MutableState<Boolean>,
    val returnedFile: MutableState<File?>,
    val pendingShare: MutableState<List<File>?>,
) : Function0<Any> {
    override operator fun invoke(): Any {
        return launchShareReturned(scope, model, file, context, busy, returnedFile, pendingShare)
    }
}
