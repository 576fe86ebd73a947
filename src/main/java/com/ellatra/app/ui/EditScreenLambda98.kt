package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellatra.app.gallery.GalleryViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the holders isSaving, original and result rather than their values, so editScreenLambda98
 * reads their contents at call time.
 */
class EditScreenLambda98(
    val scope: CoroutineScope,
    val model: GalleryViewModel,
    val file: File,
    val context: Context,
    val isSaving: MutableState<*>,
    val original: MutableState<*>,
    val result: MutableState<*>,
) : Function0<Any> {
    override operator fun invoke(): Any {
        return editScreenLambda98(scope, model, file, context, isSaving, original, result)
    }
}
