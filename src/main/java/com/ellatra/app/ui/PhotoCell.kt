/*
 * Draws one square grid thumbnail with overlays for selection, sent state and favorite, and routes
 * its gestures to three callbacks. The caller owns all state: item, selected, selecting and sent
 * are only read, and each tap or long press only invokes a callback. The layers stack in draw
 * order inside one Box: the thumbnail or its placeholder, the selection tint, the sent badge, then
 * the heart on top.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ellatra.app.R
import com.ellatra.app.gallery.PhotoItem

/**
 * Une vignette carrée de la grille : tap = ouvrir (ou cocher en mode sélection), appui long =
 * cocher, cœur = favori. Mêmes repères que la ligne de liste (coche, envoyée, rejetée).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhotoCell(
    item: PhotoItem,
    selected: Boolean,
    selecting: Boolean,
    sent: Boolean,
    onOpen: () -> Unit,
    onToggleSelect: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // aspectRatio(1f) makes the cell as tall as its width. A long press always toggles selection,
    // while a tap toggles it in selection mode and opens the photo otherwise. The alpha at the end
    // of the chain dims everything inside, badges and heart included, to 40 % for rejected photos.
    Box(
        Modifier
            .aspectRatio(1f)
            .padding(1.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(cloud)
            .combinedClickable(
                onLongClick = onToggleSelect,
                onClick = if (selecting) onToggleSelect else onOpen,
            )
            .alpha(if (item.triage.rejected) 0.4f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        // With no thumbnail, a "RAW" text label stands in for the image.
        val thumb = item.photo.thumbnail
        if (thumb != null) {
            Image(thumb.asImageBitmap(), item.photo.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text("RAW", color = inkSoft, style = MaterialTheme.typography.labelSmall)
        }
        // The check tint needs both flags, so a photo marked selected outside selection mode draws
        // no tint.
        if (selecting && selected) {
            Box(
                Modifier.fillMaxSize().background(ink.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Check, stringResource(R.string.gal_selected_cd), Modifier.size(22.dp), tint = onInk)
            }
        }
        // The sent badge sits in the top-left corner, above the image and any tint.
        if (sent) {
            Box(
                Modifier.align(Alignment.TopStart).padding(4.dp).size(16.dp).clip(CircleShape).background(good),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.ArrowUpward, stringResource(R.string.gal_sent), Modifier.size(11.dp), tint = onInk)
            }
        }
        // The heart has its own clickable, which takes the tap, so it toggles the favorite without
        // opening or selecting. The padding after clickable makes the touch area 30 dp around an
        // 18 dp icon.
        Icon(
            if (item.triage.favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
            stringResource(R.string.gal_favorite),
            Modifier
                .align(Alignment.BottomEnd)
                .clip(CircleShape)
                .clickable(onClick = onToggleFavorite)
                .padding(6.dp)
                .size(18.dp),
            tint = Color.White,
        )
    }
}
