/*
 * Draws one row of a photo list: a thumbnail with selection and sent badges, the photo's name and
 * subtitle, and a favourite toggle. A PhotoListItem is built with the row data, the selection
 * state and callbacks. Compose then calls invoke for each index. The row only reads its sets and
 * lists and reports every user action through the callbacks, so the caller must rebuild it with
 * new state for changes to appear.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ellatra.app.R
import com.ellatra.app.gallery.PhotoItem

/**
 * items supplies the rows by index, while photos is the list whose positions are passed to onOpen.
 * selection and sentHandles are matched by PhotoItem.handle, not by object.
 */
internal class PhotoListItem(
    private val items: List<PhotoItem>,
    private val photos: List<PhotoItem>,
    private val selection: Set<Int>,
    private val onToggleSelect: (PhotoItem) -> Unit,
    private val onOpen: (Int) -> Unit,
    private val selecting: Boolean,
    private val onToggleFavorite: (PhotoItem) -> Unit,
    private val sentHandles: Set<Int>
) {

    /**
     * Being an operator, an instance can be called like a function. idx must be a valid index into
     * items, or items[idx] throws.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int
    ) {
        val item = items[idx]
        // indexOf uses PhotoItem equality and gives -1 when the item is not in photos; a tap then
        // passes -1 to onOpen.
        val openIndex = photos.indexOf(item)
        val isSel = selection.contains(item.handle)
        Row(
            // Tap opens the photo, long press toggles its selection
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = { onToggleSelect(item) },
                    onClick = { onOpen(openIndex) }
                )
                .padding(vertical = 6.dp)
                .alpha(if (item.triage.rejected) 0.4f else 1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(cloud)
                    .then(
                        if (selecting) Modifier.clickable { onToggleSelect(item) } else Modifier
                    ),
                contentAlignment = Alignment.Center
            ) {
                val thumb = item.photo.thumbnail
                if (thumb != null) {
                    Image(
                        bitmap = thumb.asImageBitmap(),
                        contentDescription = item.photo.name,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // Shown when the photo has no thumbnail bitmap.
                    Text(
                        "RAW",
                        color = inkSoft,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The check overlay needs both conditions, so selected handles show no mark once
                // selection mode ends.
                if (selecting && isSel) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(ink.copy(alpha = 0.35f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.Check,
                            null,
                            Modifier.size(20.dp),
                            tint = onInk
                        )
                    }
                }
                // Box draws its children in order, so this badge sits above the selection overlay,
                // pinned to the top-left corner.
                if (sentHandles.contains(item.handle)) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(2.dp)
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(good),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.ArrowUpward,
                            stringResource(R.string.gal_sent),
                            Modifier.size(11.dp),
                            tint = onInk
                        )
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the text take whatever width the 52dp thumbnail, the 12dp spacer
            // and the heart leave. That keeps the heart at the row's end, and a long name
            // ellipsizes on one line.
            Column(Modifier.weight(1f)) {
                Text(
                    item.photo.name,
                    color = ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    photoSub(item.photo),
                    color = inkSoft,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Clip comes before clickable so the ripple is round. Padding comes after clickable so
            // the touch area includes it: 8dp on each side plus the 20dp icon gives a 36dp target.
            Icon(
                imageVector = if (item.triage.favorite)
                    Icons.Filled.Favorite
                else
                    Icons.Outlined.FavoriteBorder,
                contentDescription = stringResource(R.string.gal_favorite),
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { onToggleFavorite(item) }
                    .padding(8.dp)
                    .size(20.dp),
                tint = if (item.triage.favorite) ink else inkSoft
            )
        }
    }
}
