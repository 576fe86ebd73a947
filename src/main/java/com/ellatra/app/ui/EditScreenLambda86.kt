package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ellatra.app.edit.EditState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders are captured, not their values, so editScreenLambda86 sees whatever
 * they contain when invoked. p1 must be a SendSize.
 */
class EditScreenLambda86(
    val scope: CoroutineScope,
    val context: Context,
    val item: PhotoItem,
    val onEdited: Function1<*, *>,
    val model: GalleryViewModel,
    val savedResultSize: SnapshotStateMap<*, *>,
    val hasNonAiEdit: EditState,
    val isFixingDepth: MutableState<*>,
    val isSaving: MutableState<*>,
    val undoStack: MutableState<*>,
    val redoStack: MutableState<*>,
    val original: MutableState<*>,
) : Function1<Any, Any> {
    /**
     * A p1 that is not a SendSize throws ClassCastException.
     */
    override fun invoke(p1: Any): Any {
        return editScreenLambda86(scope, context, item, onEdited, model, savedResultSize, hasNonAiEdit, isFixingDepth, isSaving, undoStack, redoStack, original, p1 as SendSize)
    }
}
