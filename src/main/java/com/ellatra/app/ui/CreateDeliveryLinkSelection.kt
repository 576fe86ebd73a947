/*
 * Creating the link runs in a fixed order. It sets a creating-link message and busy, resolves the
 * target photos, and lets fixBaseFor run on them. Then it passes a snapshot of the per-photo
 * edits, together with sessionBase, to vm.createDeliveryPerPhoto. On success the delivery's counts
 * become toasts for photos without raw data and for photos otherwise lost. On failure the error
 * message is shown.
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

// Creates a delivery link from per-photo renders of the chosen photos.
internal class CreateDeliveryLinkSelection(
    private val context: Context,
    private val item: PhotoItem,
    private val fixBaseFor: (List<PhotoItem>) -> Unit,
    private val vm: GalleryViewModel,
    private val edits: SnapshotStateMap<Int, EditState>,
    private val sessionBase: EditState,
    private val busyMsg: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val sendChosen: MutableState<List<PhotoItem>?>,
    private val deliveryLink: MutableState<String?>,
) {

    suspend operator fun invoke() {
        busyMsg.value = context.getString(R.string.editor_creating_link)
        busy.value = true
        // A null sendChosen means nothing was multi-selected, so only the current item is sent.
        val targets = sendChosen.value ?: listOf(item)
        // This runs before edits.toMap() below, so the snapshot is taken after fixBaseFor has
        // handled the same targets.
        fixBaseFor(targets)
        // toMap() copies the snapshot map, so the render works on a fixed set of edits rather than
        // the live state.
        val result = vm.createDeliveryPerPhoto(
            targets,
            edits.toMap(),
            sessionBase,
        )
        busy.value = false
        result.onSuccess { delivery ->
            deliveryLink.value = delivery.clientUrl
            if (delivery.rawMissing > 0) {
                Toast.makeText(
                    context,
                    vm.rplural(R.plurals.send_raw_missing, delivery.rawMissing),
                    Toast.LENGTH_LONG,
                ).show()
            }
            // Photos neither delivered nor missing raw data count as lost. For example, requested
            // 10, delivered 7 and rawMissing 2 give lost 1, so the partial toast reads 7, 10, 1.
            val lost = delivery.requested - delivery.delivered - delivery.rawMissing
            if (lost > 0) {
                Toast.makeText(
                    context,
                    context.getString(
                        R.string.gal_delivery_partial,
                        delivery.delivered, delivery.requested, lost,
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        result.exceptionOrNull()?.let {
            Toast.makeText(
                context,
                it.message ?: context.getString(R.string.gal_publish_failed),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
