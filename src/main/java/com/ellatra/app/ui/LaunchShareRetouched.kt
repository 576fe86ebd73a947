/*
 * Defers a launchShareRetouched call until a size is chosen. The fields fix every argument except
 * the SendSize, which arrives as the single argument of this Function1.
 */
package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ellatra.app.edit.EditState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders are captured, not their values, so launchShareRetouched sees whatever
 * they contain when invoked. p1 must be a SendSize.
 */
class LaunchShareRetouched(
    val scope: CoroutineScope,
    val context: Context,
    val item: PhotoItem,
    val fixBaseFor: (List<PhotoItem>) -> Unit,
    val model: GalleryViewModel,
    val edits: SnapshotStateMap<Int, EditState>,
    val sessionBase: EditState,
    val busyMsg: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val sendChosen: MutableState<List<PhotoItem>?>,
    val showSend: MutableState<Boolean>,
    val pendingShare: MutableState<List<File>?>,
) : Function1<Any, Any> {
    override fun invoke(p1: Any): Any {
        // Unlike in LaunchCreateLink, showSend is passed after sendChosen here, matching this
        // class's field order. Any argument that is not a SendSize throws ClassCastException at
        // the cast.
        return launchShareRetouched(scope, context, item, fixBaseFor, model, edits, sessionBase, busyMsg, busy, sendChosen, showSend, pendingShare, p1 as SendSize)
    }
}
