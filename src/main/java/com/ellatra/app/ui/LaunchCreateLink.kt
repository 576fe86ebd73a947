/*
 * Captures everything launchCreateLink needs so that it can run as a no-argument Function0. Its
 * MutableState fields are holders, so the call reads and writes their current contents, not values
 * fixed at construction.
 */
package com.ellatra.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ellatra.app.edit.EditState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import kotlinx.coroutines.CoroutineScope

class LaunchCreateLink(
    val scope: CoroutineScope,
    val showSend: MutableState<Boolean>,
    val context: Context,
    val item: PhotoItem,
    val fixBaseFor: (List<PhotoItem>) -> Unit,
    val model: GalleryViewModel,
    val edits: SnapshotStateMap<Int, EditState>,
    val sessionBase: EditState,
    val busyMsg: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val sendChosen: MutableState<List<PhotoItem>?>,
    val deliveryLink: MutableState<String?>,
) : Function0<Any> {
    override fun invoke(): Any {
        // The fields are passed in declaration order, and whatever launchCreateLink returns is
        // returned unchanged.
        return launchCreateLink(scope, showSend, context, item, fixBaseFor, model, edits, sessionBase, busyMsg, busy, sendChosen, deliveryLink)
    }
}
