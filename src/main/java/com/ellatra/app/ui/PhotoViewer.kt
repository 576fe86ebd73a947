/*
 * Shows a swipeable, zoomable viewer for a list of photos, with a header, a star rating row,
 * action buttons, and overlays for sending, QR, app choice, editing and full-screen inspection.
 * PhotoViewer keeps every overlay flag as a remembered MutableState and passes those states down.
 * The send sheet's callbacks are objects that forward the states to onSendSizeSelected and
 * onPublishClick, and these start coroutines in the viewer's scope. Each pager page is a
 * ViewerImage that starts from the thumbnail and swaps in the full bitmap from the model. Its zoom
 * and pan state is keyed by photo handle. The gesture code writes that state and ZoomedImage reads
 * it in a graphics layer.
 */
package com.ellatra.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ellatra.app.R
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Visionneuse : la photo en grand (pincer, double tap, glisser ; balayer vers la précédente ou la
 * suivante, vers le haut pour éditer ; plein écran d'inspection), note, rejet, sélection, import,
 * suppression de la copie locale, feuille d'envoi et ouverture de l'éditeur.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhotoViewer(
    model: GalleryViewModel,
    photos: List<PhotoItem>,
    startIndex: Int,
    onClose: () -> Unit,
) {
    // The context is captured here because toasts and the share and publish helpers need it
    // outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The page count lambda reads photos.size on each call, so the pager follows a shrinking list.
    // startIndex is only the initial page.
    val pager = rememberPagerState(initialPage = startIndex) { photos.size }
    // These are collected with lifecycle awareness. selection and saved are only tested with `in`
    // against item.handle below, and all is filtered by selection for the editor.
    val selection by model.selection.collectAsStateWithLifecycle()
    val all by model.items.collectAsStateWithLifecycle()
    val saved by model.savedHandles.collectAsStateWithLifecycle()
    // These overlay flags are remembered without a key, so they keep their value while the pager
    // moves. An open sheet is then rebuilt for the new current item.
    val showSend = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    val showQr = remember { mutableStateOf(false) }
    val deliveryLink = remember { mutableStateOf<String?>(null) }
    val pendingShare = remember { mutableStateOf<List<File>?>(null) }
    val showEdit = remember { mutableStateOf(false) }
    val inspect = remember { mutableStateOf(false) }
    // Plus aucune photo à cette place (copie supprimée, filtre changé) : la visionneuse se ferme.
    val item = photos.getOrNull(pager.currentPage)
    // When getOrNull finds no photo at the current page (for example the list became empty),
    // onClose runs once from the effect. The return skips drawing anything for this composition.
    if (item == null) {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    // While the viewer is shown, a back press closes it, the same as the close button.
    BackHandler(onBack = onClose)
    // The Box lets the inspection view, sheets and overlays declared after the Column draw on top
    // of it.
    Box(Modifier.fillMaxSize().background(paper)) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleButton(Icons.Filled.Close, stringResource(R.string.viewer_close), onClose)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        item.photo.name, color = ink, style = MaterialTheme.typography.titleMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Vignette de l'appareil non pivotée : l'orientation EXIF inverse le sens.
                    val portrait = item.photo.thumbnail?.let { (it.height > it.width) != (item.photo.orientation % 180 == 90) }
                    // Builds the subtitle from the format and size, plus " · " and the orientation
                    // label when one is known.
                    Text(
                        photoSub(item.photo) + (portrait?.let { " · " + OrientationLabel(it) } ?: ""),
                        color = inkSoft, style = MaterialTheme.typography.bodySmall,
                    )
                }
                CircleButton(Icons.Filled.Fullscreen, stringResource(R.string.viewer_fullscreen)) { inspect.value = true }
            }
            // Pages are keyed by handle so per-photo remembered state stays with its photo when
            // the list changes. Each page draws photos[page], while the header and actions use
            // only the current item.
            HorizontalPager(
                state = pager,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                key = { photos[it].handle },
            ) { page ->
                ViewerImage(model, photos[page], showEdit)
            }
            // Précédente, note, suivante.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The scroll helpers are suspend functions, so they run in the composition's
                // coroutine scope.
                CircleButton(Icons.Filled.ChevronLeft, stringResource(R.string.viewer_previous)) {
                    scope.launch { scrollToPreviousPage(pager) }
                }
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
                    // Tapping the star equal to the current rating clears it to 0, and any other
                    // star sets that value. Example: with rating 3, tapping star 3 gives 0 and
                    // tapping star 5 gives 5.
                    val rating = item.triage.rating
                    for (n in 1..5) {
                        Icon(
                            if (n <= rating) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            stringResource(R.string.viewer_stars) + " $n",
                            Modifier.size(36.dp).clickable { model.setRating(item.handle, if (rating == n) 0 else n) }.padding(4.dp),
                            tint = ink,
                        )
                    }
                }
                CircleButton(Icons.Filled.ChevronRight, stringResource(R.string.viewer_next)) {
                    scope.launch { scrollToNextPage(pager) }
                }
            }
            // Rejet, sélection, import / suppression de la copie locale, édition, envoi.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // This button is drawn filled while the photo is rejected.
                ViewerAction(Icons.Outlined.Block, stringResource(R.string.viewer_reject), item.triage.rejected) {
                    model.toggleReject(item.handle)
                }
                // It is filled while the handle is in the gallery selection. The click handler is
                // built by PhotoListToggleSelectFromMenu from model::toggleSelection and the item.
                ViewerAction(
                    Icons.Filled.Check, stringResource(R.string.viewer_select), item.handle in selection,
                    PhotoListToggleSelectFromMenu(model::toggleSelection, item),
                )
                // The button depends on whether the handle is in savedHandles. It shows
                // delete-local when the handle is present and import otherwise, and swaps on
                // recomposition once that flow changes.
                if (item.handle in saved) {
                    ViewerAction(Icons.Outlined.DeleteOutline, stringResource(R.string.viewer_delete_local), false) {
                        // The toast is shown from the callback the model is given, not right after
                        // the call.
                        model.deleteLocal(item) {
                            Toast.makeText(context, context.getString(R.string.viewer_deleted_from_phone), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    ViewerAction(Icons.Outlined.Download, stringResource(R.string.viewer_import_local), false) {
                        // The ok flag passed back chooses between the success and failure
                        // messages.
                        model.importLocal(item) { ok ->
                            Toast.makeText(
                                context,
                                context.getString(if (ok) R.string.viewer_imported_offline else R.string.viewer_import_failed),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                }
                // Only raises the flag; the EditScreen is drawn further down, inside the same Box.
                ViewerAction(Icons.Outlined.Edit, stringResource(R.string.viewer_edit), false) { showEdit.value = true }
                ViewerAction(Icons.Outlined.Share, stringResource(R.string.viewer_send), false) { showSend.value = true }
            }
        }

        // The inspection view's next and previous actions scroll the underlying pager. The current
        // item then changes, and InspectView's zoom state, keyed by handle, starts over for the
        // new photo.
        if (inspect.value) InspectView(model, item, inspect, onNext = {
            scope.launch { scrollToNextPage(pager) }
        }, onPrev = {
            scope.launch { scrollToPreviousPage(pager) }
        })

        // The two callbacks are objects that capture the current item and the viewer's states. A
        // size choice goes to onSendSizeSelected and the QR option goes to onPublishClick.
        if (showSend.value) {
            SendSheet(
                item = item,
                busy = sharing.value,
                onShareNow = PhotoViewerShareNow(scope, model, item, context, sharing, showSend, pendingShare),
                onShowQr = PhotoViewerShowQr(item, showSend, scope, deliveryLink, model, sharing, showQr, context),
                onDismiss = { showSend.value = false },
            )
        }
        // The app chooser appears whenever pendingShare holds files. A null package from onPick is
        // passed to shareFiles as an empty string, and dismissing clears the list.
        pendingShare.value?.let { files ->
            AppChooserSheet(
                count = files.size,
                busy = false,
                onPick = { pkg -> scope.launch { shareFiles(model, files, pkg ?: "", context, pendingShare) } },
                onDismiss = { pendingShare.value = null },
            )
        }
        // The order of the branches matters. A known link wins and closing it clears both states.
        // A configured backend with no link yet shows the busy overlay, which publishCurrent ends
        // through deliveryLink and showQr. Otherwise the photo's own QR is shown.
        if (showQr.value) {
            val url = deliveryLink.value
            when {
                url != null -> DeliveryLinkOverlay(url) { deliveryLink.value = null; showQr.value = false }
                model.backendConfig.value.isConfigured -> DeliveryBusyOverlay(model, stringResource(R.string.link_creating))
                else -> QrOverlay(item, model) { showQr.value = false }
            }
        }
        // nav comes from all gallery items whose handle is selected, so it need not contain the
        // photo being edited.
        if (showEdit.value) {
            // L'éditeur reçoit la sélection de la galerie : photos à envoyer ou à synchroniser.
            EditScreen(vm = model, item = item, nav = all.filter { it.handle in selection }, onClose = { showEdit.value = false })
        }
    }
}

/**
 * Partage immédiat dans la taille choisie : l'original préparé est proposé au choix de l'app
 * ([pendingShare]).
 */
internal fun onSendSizeSelected(
    scope: CoroutineScope,
    model: GalleryViewModel,
    item: PhotoItem,
    context: Context,
    sharing: MutableState<Boolean>,
    showSend: MutableState<Boolean>,
    pendingShare: MutableState<List<File>?>,
    size: SendSize,
) {
    // Returns at once; the share work runs in the viewer's coroutine scope.
    scope.launch { shareOriginal(model, item, size, context, sharing, showSend, pendingShare) }
}

/**
 * Option QR de la feuille d'envoi : avec l'espace en ligne configuré, un lien de livraison est
 * publié pour la photo et son QR montré ; sans lui, le QR de réclamation de la photo.
 */
internal fun onPublishClick(
    item: PhotoItem,
    showSend: MutableState<Boolean>,
    scope: CoroutineScope,
    deliveryLink: MutableState<String?>,
    model: GalleryViewModel,
    sharing: MutableState<Boolean>,
    showQr: MutableState<Boolean>,
    context: Context,
) {
    // The sheet closes and the QR flag rises before any publishing starts. With a configured
    // backend, PhotoViewer shows the busy overlay until publishCurrent fills deliveryLink. Without
    // one, QrOverlay appears at once.
    showSend.value = false
    showQr.value = true
    if (model.backendConfig.value.isConfigured) {
        scope.launch { publishCurrent(model, item, sharing, deliveryLink, context, showQr) }
    }
}

/** La photo d'une page : pleine taille (la vignette en attendant), zoom et balayage vers le haut. */
@Composable
private fun ViewerImage(model: GalleryViewModel, item: PhotoItem, showEdit: MutableState<Boolean>) {
    // This flag separates "still loading" from "loading finished with no bitmap". Keying it by
    // handle makes a new photo start as not loaded.
    val loaded = remember(item.handle) { mutableStateOf(false) }
    // The initial value is the thumbnail, so something is shown at once. A null first element from
    // loadFull leaves the thumbnail in place, and loaded turns true in both cases.
    val bmp by produceState(item.photo.thumbnail, item.handle) {
        model.loadFull(item).first?.let { value = it }
        loaded.value = true
    }
    // Zoom and pan are remembered per handle, so a photo reopened on another page starts at 1x and
    // centred.
    val scale = remember(item.handle) { mutableStateOf(1f) }
    val offset = remember(item.handle) { mutableStateOf(Offset.Zero) }
    // Both pointer inputs are keyed by handle and see the same events: one watches for the swipe
    // toward the editor, the other handles zoom. Each restarts when the page's photo changes.
    Box(
        Modifier.fillMaxSize().clipToBounds()
            .pointerInput(item.handle) { detectShowEditSwipe(showEdit) }
            .pointerInput(item.handle) { awaitEachGesture { viewerGesture(scale, offset) } },
        contentAlignment = Alignment.Center,
    ) {
        // Copying the delegated state into a local lets the null check smart-cast it.
        val b = bmp
        if (b != null) {
            ZoomedImage(b, item.photo.name, scale, offset)
        } else if (!loaded.value) {
            CircularProgressIndicator(Modifier.size(28.dp), color = ink, strokeWidth = 2.dp)
        } else {
            Text(stringResource(R.string.viewer_preview_unavailable), color = inkSoft)
        }
    }
}

/**
 * Pincer pour zoomer, double tap pour passer de 1x à 2x, glisser pour déplacer la photo zoomée.
 * Non zoomée, un glissement n'est pas consommé : il reste à la pagination et au balayage vers
 * l'éditeur.
 */
private suspend fun AwaitPointerEventScope.viewerGesture(scale: MutableState<Float>, offset: MutableState<Offset>) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    // pointers and pan are filled by awaitOutcome as out-values: the pointer count seen and the
    // pan gathered while deciding the outcome.
    val pointers = Ref.IntRef()
    val pan = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
    // Only the "tap" result is matched by name; every other outcome goes to the drag and pinch
    // branch.
    when (awaitOutcome(down, viewConfiguration.touchSlop, pointers, pan)) {
        "tap" -> if (withTimeoutOrNull(250) { awaitSecondDown() } != null) {
            scale.value = if (scale.value > 1.05f) 1f else 2f
            offset.value = Offset.Zero
        }
        else -> if (pointers.element >= 2 || scale.value > 1f) {
            // The pan gathered before this branch is added only when zoomed, so the image does not
            // jump at 1x.
            if (scale.value > 1f) offset.value += pan.element
            do {
                val e = awaitPointerEvent()
                // The zoom is clamped to 1..6. Example: a scale of 5 pinched by 1.5 would give 7.5
                // and becomes 6.
                scale.value = (scale.value * e.calculateZoom()).coerceIn(1f, 6f)
                // Back at 1x the offset is forced to zero, so the photo recentres.
                offset.value = if (scale.value > 1f) offset.value + e.calculatePan() else Offset.Zero
                // Consuming every change keeps the pager from scrolling while the photo is zoomed
                // or panned.
                e.changes.forEach { it.consume() }
            } while (e.changes.any { it.pressed })
        }
    }
}

/**
 * Scale and translation are applied in graphicsLayer, and the state is read inside the layer
 * block. Zoom and pan changes therefore redraw the image without laying it out again, and Fit
 * keeps the whole photo visible at 1x.
 */
@Composable
private fun ZoomedImage(bitmap: Bitmap, description: String, scale: MutableState<Float>, offset: MutableState<Offset>) {
    Image(
        bitmap.asImageBitmap(), description,
        Modifier.fillMaxSize().graphicsLayer {
            scaleX = scale.value; scaleY = scale.value
            translationX = offset.value.x; translationY = offset.value.y
        },
        contentScale = ContentScale.Fit,
    )
}

/**
 * Plein écran d'inspection : mêmes zooms, balayage vers la précédente / la suivante, vers le bas
 * pour sortir ; appui long = l'original quand la photo a une retouche enregistrée.
 */
@Composable
private fun InspectView(
    model: GalleryViewModel,
    item: PhotoItem,
    inspect: MutableState<Boolean>,
    onNext: () -> Unit,
    onPrev: () -> Unit,
) {
    // Zoom state is keyed by handle, so moving to another photo resets it. showOriginal has no key
    // and carries over.
    val scale = remember(item.handle) { mutableStateOf(1f) }
    val offset = remember(item.handle) { mutableStateOf(Offset.Zero) }
    val showOriginal = remember { mutableStateOf(false) }
    // Loads the full bitmap the same way as ViewerImage, keeping the thumbnail when loadFull
    // returns no bitmap.
    val full by produceState(item.photo.thumbnail, item.handle) { model.loadFull(item).first?.let { value = it } }
    // The edit preview is loaded only when the model reports an edit for this item; otherwise it
    // stays null.
    val edited by produceState<Bitmap?>(null, item.handle) {
        if (model.editFor(item) != null) value = model.loadEditPreview(item.photo)
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black).clipToBounds()
            .pointerInput(item.handle) {
                // The tap and frame callbacks are passed as null here. Dismissing only lowers the
                // inspect flag, which removes this view from PhotoViewer.
                awaitEachGesture {
                    inspectViewGestures(
                        onTap = null, growRight = false, onFrameGrow = null, onFrameReset = null,
                        onNext = onNext, onPrev = onPrev, onDismiss = { inspect.value = false },
                        scale = scale, offset = offset, showOriginal = showOriginal,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Reads as "if showOriginal then full, else edited ?: full". A photo without an edit
        // therefore shows the full image whether or not the long press is held.
        val shown = if (showOriginal.value) full else edited ?: full
        // Nothing is drawn while neither bitmap is available.
        if (shown != null) ZoomedImage(shown, item.photo.name, scale, offset)
        // The close button sits in the top-left corner below the system bars, over the black
        // background.
        Box(Modifier.align(Alignment.TopStart).windowInsetsPadding(WindowInsets.systemBars).padding(16.dp)) {
            CircleButton(Icons.Filled.Close, stringResource(R.string.viewer_close)) { inspect.value = false }
        }
    }
}

/** Une action de la visionneuse : icône ronde et libellé ; pleine quand l'état est actif. */
@Composable
private fun ViewerAction(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    // Clipping comes before clickable so the ripple follows the rounded corners.
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 999.dp corner radius on a 40.dp box makes it a full circle. The fill switches between
        // ink and cloud with the active state.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(999.dp))
                .background(if (active) ink else cloud)
                .border(1.6.dp, hairline, RoundedCornerShape(999.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the label below names the action.
            Icon(icon, null, Modifier.size(20.dp), tint = if (active) onInk else ink)
        }
        Text(label, color = ink, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}
