/*
 * Builds the bottom sheets and full-screen overlays for sending a photo: share it now, pick a
 * target app, create a delivery link, or show a QR code to scan. Every sheet sits inside
 * BottomSheet, which owns the scrim and the slide-up animation, and lists its choices as
 * SendOption rows. The two QR overlays size their code from the screen density, start it as null
 * with a spinner, and build the bitmap off the main thread with makeQrBitmap. All choices go back
 * through callbacks, so the caller decides what happens and when a sheet closes.
 */
package com.ellatra.app.ui

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ellatra.app.R
import com.ellatra.app.domain.ClaimConfig
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ═══════════════════════ ENVOI D'UNE PHOTO ═══════════════════════
// Partage immédiat, ou QR à scanner.
@Composable
fun SendSheet(
    item: PhotoItem,
    busy: Boolean,
    onShareNow: (SendSize) -> Unit,
    onShowQr: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The caller owns dismissal: this sheet never closes itself, it only reports the tap through
    // onDismiss or one of the option callbacks.
    BottomSheet(onDismiss = onDismiss) {
        SheetHandle()
        Spacer(Modifier.height(20.dp))
        Text(
            stringResource(R.string.send_photo_title),
            style = MaterialTheme.typography.titleMedium, color = ink,
        )
        Spacer(Modifier.height(14.dp))
        // While busy, the same row shows the preparing label and is disabled, so a second share
        // cannot start. Tapping it always asks for SendSize.MOYEN.
        SendOption(
            vector = Icons.Outlined.Share,
            title = stringResource(
                if (busy) R.string.send_preparing else R.string.send_share_now
            ),
            subtitle = stringResource(R.string.send_share_now_sub),
            enabled = !busy,
            onClick = { onShareNow(SendSize.MOYEN) },
        )
        Spacer(Modifier.height(10.dp))
        // The QR option stays enabled even while busy, so the user can switch to the QR path while
        // a share is being prepared.
        SendOption(
            vector = Icons.Outlined.QrCode2,
            title = stringResource(R.string.send_qr_title),
            subtitle = stringResource(R.string.send_qr_sub),
            enabled = true,
            onClick = onShowQr,
        )
        Spacer(Modifier.height(8.dp))
    }
}

// ═══════════════════════ FEUILLE : CHOISIR L'APP ═══════════════════════
// Gmail, WhatsApp, ou n'importe quelle autre app.
@Composable
fun AppChooserSheet(
    count: Int,
    busy: Boolean,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    BottomSheet(onDismiss = onDismiss) {
        SheetHandle()
        Spacer(Modifier.height(20.dp))
        // The cases are checked in order, so busy wins over the count. Only counts above 1 use the
        // plural string with the number filled in. A count of 1, 0 or below falls through to the
        // singular title.
        val title = when {
            busy -> stringResource(R.string.send_preparing)
            count > 1 -> stringResource(R.string.send_via_photos, count)
            else -> stringResource(R.string.send_via_photo)
        }
        Text(title, style = MaterialTheme.typography.titleMedium, color = ink)
        Spacer(Modifier.height(16.dp))
        // Les deux seules apps proposées directement. Pour toutes les autres,
        // « Autre app » passe null.
        SendOption(
            vector = Icons.Outlined.MailOutline, title = "Gmail",
            subtitle = stringResource(R.string.send_gmail_sub),
            enabled = !busy, onClick = { onPick("com.google.android.gm") },
        )
        Spacer(Modifier.height(10.dp))
        SendOption(
            vector = Icons.Outlined.Chat, title = "WhatsApp",
            subtitle = stringResource(R.string.send_whatsapp_sub),
            enabled = !busy, onClick = { onPick("com.whatsapp") },
        )
        Spacer(Modifier.height(10.dp))
        // Passing null rather than a package name leaves the choice of target app to the caller.
        SendOption(
            vector = Icons.Outlined.Share,
            title = stringResource(R.string.send_other_app),
            subtitle = stringResource(R.string.send_other_app_sub),
            enabled = !busy, onClick = { onPick(null) },
        )
        Spacer(Modifier.height(8.dp))
    }
}

// ── Feuille de fond générique ─────────────────────────────────────────────────
// Voile cliquable qui ferme la feuille, panneau qui monte depuis le bas.

@Composable
internal fun BottomSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The sheet starts hidden and is shown one frame later by the effect below. The change from
    // false to true is what runs the enter animation and the scrim fade. If shown started as true,
    // the sheet would appear with no animation.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    // The scrim alpha goes from 0 to 0.35 over 200 ms and tints the ink color, so the dimming
    // follows the sheet in.
    val scrim by animateFloatAsState(
        targetValue = if (shown) 0.35f else 0f,
        animationSpec = tween(200), label = "scrim"
    )
    val scrimSource = remember { MutableInteractionSource() }
    // Tapping anywhere on the full-screen veil calls onDismiss. Passing indication = null means
    // the tap shows no ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(ink.copy(scrim))
            .clickable(interactionSource = scrimSource, indication = null, onClick = onDismiss)
    ) {
        // The lambda { it } sets the starting offset to the panel's full height, so it slides up
        // from just below the screen over 280 ms while fading in over 180 ms.
        AnimatedVisibility(
            visible = shown,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(animationSpec = tween(280)) { it } +
                fadeIn(animationSpec = tween(180)),
            exit = fadeOut()
        ) {
            val sheetSource = remember { MutableInteractionSource() }
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .background(paper)
                    .clickable(interactionSource = sheetSource, indication = null) { }
                    .pointerInput(Unit) { detectBottomSheetDrag(onDismiss) }
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(20.dp)
            ) { content() }
        }
    }
}

/**
 * Draws a centered 40 by 4 dp pill at the top of a sheet. It is an extension on ColumnScope
 * because it needs align(CenterHorizontally).
 */
@Composable
internal fun ColumnScope.SheetHandle() {
    Box(
        Modifier.align(Alignment.CenterHorizontally)
            .size(width = 40.dp, height = 4.dp)
            .clip(CircleShape).background(hairline)
    )
}

// ── Feuille de l'ÉDITEUR : envoyer la photo éditée ────────────────────────────
// Sans back configuré, on grise le lien et on dit pourquoi.
@Composable
fun SendChoiceSheet(
    backendReady: Boolean,
    busy: Boolean,
    onShare: () -> Unit,
    onLink: () -> Unit,
    onDismiss: () -> Unit,
) {
    BottomSheet(onDismiss = onDismiss) {
        SheetHandle()
        Spacer(Modifier.height(20.dp))
        // While busy, the title shows the publishing text in place of the normal heading, and both
        // enabled actions are disabled together.
        Text(
            stringResource(
                if (busy) R.string.gal_publishing else R.string.send_edited_title
            ),
            style = MaterialTheme.typography.titleMedium, color = ink,
        )
        Spacer(Modifier.height(16.dp))
        SendOption(
            vector = Icons.Outlined.Share, title = stringResource(R.string.send_share_now),
            subtitle = stringResource(R.string.send_share_short_sub),
            enabled = !busy, onClick = onShare,
        )
        Spacer(Modifier.height(10.dp))
        // Without a backend, the link row still appears but is disabled, with a no-op click. Its
        // subtitle changes to explain why, so the option never looks as if it simply vanished.
        if (backendReady) {
            SendOption(
                vector = Icons.Outlined.QrCode2, title = stringResource(R.string.send_create_link),
                subtitle = stringResource(R.string.send_create_link_sub),
                enabled = !busy, onClick = onLink,
            )
        } else {
            SendOption(
                vector = Icons.Outlined.QrCode2, title = stringResource(R.string.send_create_link),
                subtitle = stringResource(R.string.send_link_needs_backend),
                enabled = false, onClick = { },
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * One tappable choice row: a round icon badge, a title and a subtitle.
 */
@Composable
private fun SendOption(vector: ImageVector, title: String, subtitle: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled row is dimmed by scaling the alpha of the icon, title and subtitle to 0.40. The
    // click itself is blocked by the enabled flag on clickable, not by this alpha.
    val alpha = if (enabled) 1f else 0.40f
    // The modifier order matters. The clip comes before clickable, so the press ripple stays
    // inside the rounded 16 dp shape. The padding comes last, so the whole padded area can be
    // tapped.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.6.dp, hairline, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(cloud),
            contentAlignment = Alignment.Center
        ) {
            Icon(vector, null, Modifier.size(22.dp), tint = ink.copy(alpha))
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = ink.copy(alpha))
            Spacer(Modifier.height(2.dp))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = inkSoft.copy(alpha))
        }
    }
}

// ═══════════════════════ LIEN DE LIVRAISON ═══════════════════════
// QR du lien, l'URL en clair, et les actions copier / partager.
@Composable
fun DeliveryLinkOverlay(url: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Converts 240 dp to pixels with a floor of 480. At density 3.0 this gives 720 px. At 2.0 it
    // gives exactly 480. At 1.5 the result of 360 is raised to 480, so the bitmap is never coarser
    // than that. The value is recomputed only when the density changes.
    val qrPx = remember(density) { with(density) { 240.dp.roundToPx() }.coerceAtLeast(480) }
    // The state starts as null, so the spinner shows first. Generation runs on Dispatchers.Default
    // and restarts whenever url or qrPx changes.
    val qr by produceState<android.graphics.Bitmap?>(null, url, qrPx) {
        value = withContext(Dispatchers.Default) { makeQrBitmap(url, qrPx) }
    }
    Column(
        Modifier.fillMaxSize().background(paper).windowInsetsPadding(WindowInsets.systemBars).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CircleButton(Icons.Filled.Close, stringResource(R.string.viewer_close), onClose)
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.weight(1f))
        Text(
            stringResource(R.string.link_delivery_title),
            style = MaterialTheme.typography.labelSmall, color = inkSoft
        )
        Spacer(Modifier.height(20.dp))
        Box(
            Modifier.size(272.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(paper)
                .border(1.6.dp, hairline, RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The !! is needed because qr is a delegated property, so Kotlin cannot smart-cast it
            // after the null check.
            if (qr != null) {
                Image(
                    bitmap = qr!!.asImageBitmap(),
                    contentDescription = stringResource(R.string.qr_code_cd),
                    modifier = Modifier.size(240.dp)
                )
            } else {
                CircularProgressIndicator(Modifier.size(28.dp), color = ink, strokeWidth = 2.dp)
            }
        }
        Spacer(Modifier.height(18.dp))
        // The URL is shown as text as well as in the QR code, limited to two lines.
        Text(
            url,
            style = MaterialTheme.typography.bodySmall,
            color = inkSoft, textAlign = TextAlign.Center, maxLines = 2
        )
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Copies the URL to the system clipboard as plain text, then confirms with a short
            // toast. The context is the one read from LocalContext at the top of the overlay.
            LinkAction(Icons.Outlined.ContentCopy, stringResource(R.string.link_copy), false) {
                val clipboard =
                    context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                        as android.content.ClipboardManager
                clipboard.setPrimaryClip(
                    android.content.ClipData.newPlainText("Lien Marlow", url)
                )
                android.widget.Toast
                    .makeText(
                        context, context.getString(R.string.link_copied),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
            }
            // The label is read here, during composition, because stringResource is a composable
            // call and cannot run inside the click lambda. The chooser then reuses it as its
            // title.
            val shareLabel = stringResource(R.string.link_share)
            // Sends the URL as plain text through the system app chooser, so any app that accepts
            // text can receive it.
            LinkAction(Icons.Outlined.Share, shareLabel, true) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, url)
                }
                context.startActivity(
                    Intent.createChooser(intent, shareLabel)
                )
            }
        }
        // The flexible space below has weight 1.4, against 1 above, so the content sits a little
        // above the vertical center. QrOverlay uses the same layout.
        Spacer(Modifier.weight(1.4f))
    }
}

/**
 * A pill-shaped action button. Primary buttons are filled with ink and use onInk for the icon and
 * text. Other buttons are outlined with hairline and use ink.
 */
@Composable
private fun LinkAction(vector: ImageVector, label: String, primary: Boolean, onClick: () -> Unit) {
    val fg = if (primary) onInk else ink
    // A 999 dp corner radius is larger than the button's height, so the shape is clamped into a
    // full pill whatever the text length.
    Row(
        Modifier.clip(RoundedCornerShape(999.dp))
            .then(
                if (primary) androidx.compose.ui.Modifier.background(ink)
                else androidx.compose.ui.Modifier.border(1.6.dp, hairline, RoundedCornerShape(999.dp))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(vector, null, Modifier.size(18.dp), tint = fg)
        Spacer(Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium, color = fg)
    }
}

// ═══════════════════════ QR « ENVOYER PAR MAIL » ═══════════════════════
@Composable
fun QrOverlay(item: PhotoItem, vm: GalleryViewModel, onClose: () -> Unit) {
    // The claim is fetched once for each item handle, not on every recomposition. The URL below is
    // rebuilt only when the claim's token changes.
    val claim = remember(item.handle) { vm.claimFor(item.handle) }
    val url = remember(claim.token) { ClaimConfig.urlFor(claim.token) }
    // QR généré à la taille d'affichage : 240dp en pixels (au moins 480),
    // produit hors du thread UI.
    val density = LocalDensity.current
    val qrPx = remember(density) { with(density) { 240.dp.roundToPx() }.coerceAtLeast(480) }
    val qr by produceState<android.graphics.Bitmap?>(null, url, qrPx) {
        value = withContext(Dispatchers.Default) { qrOverlayBitmap(url, qrPx) }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(paper)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CircleButton(Icons.Filled.Close, stringResource(R.string.viewer_close), onClose)
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.weight(1f))
        Text(
            stringResource(R.string.qr_scan_title),
            style = MaterialTheme.typography.labelSmall, color = inkSoft,
        )
        Spacer(Modifier.height(24.dp))
        Box(
            Modifier
                .size(272.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(paper)
                .border(1.6.dp, hairline, RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Same pattern as the delivery overlay: spinner until the background bitmap arrives,
            // then the code is drawn at 240 dp inside a 272 dp framed box.
            if (qr != null) {
                Image(
                    bitmap = qr!!.asImageBitmap(),
                    contentDescription = stringResource(R.string.qr_code_cd),
                    modifier = Modifier.size(240.dp),
                )
            } else {
                CircularProgressIndicator(Modifier.size(28.dp), color = ink, strokeWidth = 2.dp)
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(
            stringResource(R.string.qr_photo_by_mail),
            style = MaterialTheme.typography.bodyMedium, color = ink,
        )
        Spacer(Modifier.height(6.dp))
        // Below the code, the photo's file name tells the user which picture the scan will
        // deliver.
        Text(
            item.photo.name,
            style = MaterialTheme.typography.bodySmall, color = inkSoft,
        )
        Spacer(Modifier.weight(1.4f))
    }
}

/**
 * A 40 dp round icon button. The label becomes the icon's content description, so screen readers
 * can name the button.
 */
@Composable
fun CircleButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape)
            .background(cloud).border(1.6.dp, hairline, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = ink)
    }
}

/**
 * Uses decimal units: 1,000 and 1,000,000, not 1,024. For example, 1,500,000 gives "1.5" in the MB
 * string, 2,345 gives 2 in the KB string because integer division truncates, and 999 stays in
 * bytes. Values of zero or below also fall into the bytes branch.
 */
@Composable
fun formatSize(bytes: Long): String = when {
    // "%.1f".format uses the default locale, so the decimal separator follows the device setting,
    // for example "1,5" in French.
    bytes >= 1_000_000 -> stringResource(R.string.gal_mb, "%.1f".format(bytes / 1_000_000.0))
    bytes >= 1_000 -> stringResource(R.string.gal_kb, (bytes / 1_000).toInt())
    else -> stringResource(R.string.size_bytes, bytes.toInt())
}
