/*
 * Draws one square photo cell for a lazy grid and toggles that photo's handle in the shared chosen
 * list when tapped. Because chosen is snapshot state, each add or remove recomposes the cells that
 * read it, which updates their border and badge. A preview bitmap loads in a coroutine from the
 * view model. Until it arrives, or if it comes back null, the item's own thumbnail is drawn.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem

// A selectable photo cell in the send grid, with a check badge when chosen.
class SelectionItemContent(
    private val items: List<PhotoItem>,
    private val chosen: SnapshotStateList<Int>,
    private val vm: GalleryViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index is the position in items; an out-of-range value throws.
        val item = items[index]
        // Selection is tracked by handle, not by index, so a chosen photo stays chosen if its grid
        // position changes; contains scans the whole list.
        val isChosen = chosen.contains(item.handle)
        // The state is keyed on item.handle, so a cell that gets a different photo restarts at
        // null and shows the thumbnail until the new preview loads.
        val photo by produceState<Bitmap?>(null, item.handle) {
            // The producer coroutine is cancelled when the cell leaves composition or the handle
            // changes.
            value = vm.loadEditPreview(item.photo)
        }
        // Clip comes before background and clickable, so the fill and the touch ripple follow the
        // rounded corners; the border is added last, only when chosen.
        Box(
            Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(cloud)
                .clickable {
                    // Remove drops only the first matching entry.
                    if (isChosen) chosen.remove(item.handle) else chosen.add(item.handle)
                }
                .let { if (isChosen) it.border(2.5.dp, ink, RoundedCornerShape(10.dp)) else it },
            contentAlignment = Alignment.TopStart,
        ) {
            // Fallback order is the loaded preview, then the thumbnail, then just the background
            // colour.
            val shown = photo ?: item.photo.thumbnail
            if (shown != null) {
                Image(shown.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Selection ring badge.
            Box(
                Modifier.align(Alignment.TopEnd).padding(5.dp).size(22.dp).clip(CircleShape)
                    .background(if (isChosen) ink else Color.Black.copy(alpha = 0.35f))
                    .border(1.5.dp, Color.White.copy(alpha = 0.8f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Unchosen cells keep the translucent dark ring empty.
                if (isChosen) Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = onInk)
            }
        }
    }
}
