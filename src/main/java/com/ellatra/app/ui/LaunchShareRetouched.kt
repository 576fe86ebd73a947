package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ellatra.app.edit.EditState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders are captured, not their values, so launchShareRetouched sees whatever
 * they contain when invoked. p1 must be a SendSize.
 */
class LaunchShareRetouched(
    val scope: CoroutineScope,
    val context: Context,
    val item: PhotoItem,
    val fixBaseFor: Function1<*, *>,
    val model: GalleryViewModel,
    val edits: SnapshotStateMap<*, *>,
    val sessionBase: EditState,
    val busyMsg: MutableState<*>,
    val busy: MutableState<*>,
    val sendChosen: MutableState<*>,
    val showSend: MutableState<*>,
    val pendingShare: MutableState<*>,
) : Function1<Any, Any> {
    /**
     * A p1 that is not a SendSize throws ClassCastException.
     */
    override fun invoke(p1: Any): Any {
        return launchShareRetouched(scope, context, item, fixBaseFor, model, edits, sessionBase, busyMsg, busy, sendChosen, showSend, pendingShare, p1 as SendSize)
    }
}
