package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ellatra.app.edit.EditState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import kotlinx.coroutines.CoroutineScope

/**
 * Takes no arguments; everything comes from the captured fields. The MutableState holders are
 * passed themselves, so their current contents are visible at call time.
 */
class EditScreenLambda87(
    val scope: CoroutineScope,
    val state: MutableState<*>,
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
) : Function0<Any> {
    override fun invoke(): Any {
        return editScreenLambda87(scope, state, context, item, onEdited, model, savedResultSize, hasNonAiEdit, isFixingDepth, isSaving, undoStack, redoStack)
    }
}
