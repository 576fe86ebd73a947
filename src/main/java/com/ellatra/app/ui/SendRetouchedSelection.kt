/*
 * Builds sized, retouched copies of the selected photos for a share. It sets a preparing message
 * and busy, resolves the targets, and lets fixBaseFor run on them. It then passes a snapshot of
 * the edits, sessionBase and the SendSize edge and quality to vm.prepareRetouchedPerPhoto.
 * Afterwards it clears showSend, reports missing raw data and partial loss by toast, and queues
 * any produced files in pendingShare.
 */
package com.ellatra.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ellatra.app.R
import com.ellatra.app.edit.EditState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import java.io.File

// Prepares the chosen photos (or the current one) for sharing;
// pendingShare then holds files that already exist.
internal class SendRetouchedSelection(
    private val context: Context,
    private val item: PhotoItem,
    private val fixBaseFor: (List<PhotoItem>) -> Unit,
    private val vm: GalleryViewModel,
    private val edits: SnapshotStateMap<Int, EditState>,
    private val sessionBase: EditState,
    private val size: SendSize,
    private val busyMsg: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val sendChosen: MutableState<List<PhotoItem>?>,
    private val showSend: MutableState<Boolean>,
    private val pendingShare: MutableState<List<File>?>,
) {

    suspend operator fun invoke() {
        busyMsg.value = context.getString(R.string.editor_preparing_send)
        busy.value = true
        val targets = sendChosen.value ?: listOf(item)
        fixBaseFor(targets)
        val res = vm.prepareRetouchedPerPhoto(
            targets,
            edits.toMap(),
            sessionBase,
            size.maxEdge,
            size.quality,
        )
        busy.value = false
        // showSend is cleared whether or not any file was produced.
        showSend.value = false
        // Report photos that could not be prepared.
        if (res.rawMissing > 0) {
            Toast.makeText(
                context,
                vm.rplural(R.plurals.send_raw_missing, res.rawMissing),
                Toast.LENGTH_LONG,
            ).show()
        }
        // Here the requested count is targets.size. For example, 5 targets, 3 files and 1 raw
        // missing give lost 1.
        val lost = targets.size - res.files.size - res.rawMissing
        // The partial toast is skipped when no file came out at all, since nothing is then shared.
        if (lost > 0 && res.files.isNotEmpty()) {
            Toast.makeText(
                context,
                context.getString(
                    R.string.gal_delivery_partial,
                    res.files.size, targets.size, lost,
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
        if (res.files.isNotEmpty()) {
            pendingShare.value = res.files
        } else if (res.rawMissing == 0) {
            toastRaw(context)
        }
    }
}
