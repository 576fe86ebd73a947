/*
 * Project gallery screen that ties a GalleryViewModel's flows to one Compose tree. Every vm flow
 * is collected with lifecycle awareness, local UI flags live in remember blocks, and user actions
 * go back as vm calls. The list and grid show vm.visible, while selection actions, the empty-state
 * check and refreshSaved use vm.items. Sending a selection reuses the editor's delivery helpers
 * through shared MutableState holders that several overlays read in turn. Dialogs, overlays and
 * the viewer are declared after the main Column inside one Box, so they draw over it.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ellatra.app.R
import com.ellatra.app.camera.LinkState
import com.ellatra.app.camera.LogLine
import com.ellatra.app.data.DeliveryRecord
import com.ellatra.app.domain.GalleryFilter
import com.ellatra.app.domain.RightsMode
import com.ellatra.app.edit.EditState
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.MediaMode
import com.ellatra.app.gallery.PhotoItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Galerie d'un projet : état de l'appareil et journal, choix de la carte, photos en grille ou en
 * liste (filtres, type de fichier), sélection et ses actions (import, suppression des copies
 * locales, envoi), menu du projet et historique des livraisons. Un tap ouvre la visionneuse.
 */
@Composable
fun GalleryScreen(
    vm: GalleryViewModel,
    onBack: () -> Unit,
    onDuplicateProject: () -> Unit,
    onDeleteProject: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // link is the connection state. It decides the status card's look, and while no items exist it
    // also decides whether the empty state shows a spinner.
    val link by vm.state.collectAsStateWithLifecycle()
    val journal by vm.journal.collectAsStateWithLifecycle()
    val cards by vm.cards.collectAsStateWithLifecycle()
    val selectedCard by vm.selectedCard.collectAsStateWithLifecycle()
    val refreshing by vm.link.refreshing.collectAsStateWithLifecycle()
    val project by vm.currentProject.collectAsStateWithLifecycle()
    // all is used for the selection, the empty-state decision and refreshSaved; photos is the list
    // the screen shows, and every index given to open or PhotoViewer points into photos.
    val all by vm.items.collectAsStateWithLifecycle()
    val photos by vm.visible.collectAsStateWithLifecycle()
    val filter by vm.filter.collectAsStateWithLifecycle()
    val mediaMode by vm.mediaMode.collectAsStateWithLifecycle()
    val selection by vm.selection.collectAsStateWithLifecycle()
    val sentHandles by vm.sentHandles.collectAsStateWithLifecycle()
    val deliveries by vm.deliveries.collectAsStateWithLifecycle()
    val importProgress by vm.importProgress.collectAsStateWithLifecycle()
    val importReport by vm.importReport.collectAsStateWithLifecycle()
    val cacheWarning by vm.cacheWarning.collectAsStateWithLifecycle()
    val backend by vm.backendConfig.collectAsStateWithLifecycle()

    // viewMode lives here and not in the view model, so the layout choice returns to MOYEN
    // whenever this screen leaves composition.
    var viewMode by remember { mutableStateOf(ViewMode.MOYEN) }
    // selecting only controls whether the selection bar and the Choose pill show. The selection
    // itself is vm.selection, which is why cancelling calls clearSelection and also resets this
    // flag.
    var selecting by remember { mutableStateOf(false) }
    var showJournal by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var confirmDeleteProject by remember { mutableStateOf(false) }
    var confirmDeleteSelection by remember { mutableStateOf(false) }
    var confirmClearCache by remember { mutableStateOf(false) }
    // viewerIndex is non-null while PhotoViewer is open and gives the index in photos it opened
    // at.
    var viewerIndex by remember { mutableStateOf<Int?>(null) }
    // importsBytes holds the project's cache size in bytes and is shown in whole megabytes in the
    // menu. It starts at 0 and changes only when the effect below recomputes it.
    var importsBytes by remember { mutableStateOf(0L) }
    var legalDoc by remember { mutableStateOf<LegalDoc?>(null) }
    // attest is true while the rights attestation dialog stands between the Link choice and the
    // creation of the link.
    var attest by remember { mutableStateOf(false) }
    // Envoi de la sélection : mêmes états que l'envoi depuis l'éditeur, sans retouche de session.
    val showSend = remember { mutableStateOf(false) }
    // busy and busyMsg are only read here; they are handed as state holders to the send and link
    // helpers, and while busy is true with the send sheet closed, DeliveryBusyOverlay covers the
    // screen.
    val busy = remember { mutableStateOf(false) }
    val busyMsg = remember { mutableStateOf<String?>(null) }
    // sendChosen keeps the list that was selected when Share was tapped, so later changes to the
    // selection do not change what is sent.
    val sendChosen = remember { mutableStateOf<List<PhotoItem>?>(null) }
    // A non-null list opens AppChooserSheet; dismissing that sheet sets it back to null.
    val pendingShare = remember { mutableStateOf<List<File>?>(null) }
    // A non-null URL shows DeliveryLinkOverlay. It is filled either by link creation or by
    // onResend for a past delivery.
    val deliveryLink = remember { mutableStateOf<String?>(null) }
    // noEdits stays empty here. It and a fresh EditState() are what the shared send helpers
    // receive in place of per-photo edits.
    val noEdits = remember { mutableStateMapOf<Int, EditState>() }

    // Handles are mapped back to items from all, not photos, so items hidden by the current
    // filters stay selected and are included in every batch action. The order follows all, not the
    // order of taps.
    val selected = all.filter { it.handle in selection }
    // A negative index is ignored. Otherwise the photo is opened in the view model before
    // viewerIndex is set, and i must be a valid index into photos.
    val open: (Int) -> Unit = { i -> if (i >= 0) { vm.openPhoto(photos[i]); viewerIndex = i } }
    // Toggling any item also turns selection mode on, so selecting from the list or grid works
    // without first tapping the Choose pill.
    val toggleSelect: (Int) -> Unit = { h -> vm.toggleSelection(h); selecting = true }
    // Re-sending a past delivery only shows its stored clientUrl again; no new link is created.
    val onResend: (DeliveryRecord) -> Unit = { deliveryLink.value = it.clientUrl }

    // Photos déjà importées lors d'une session précédente : marquées dès qu'elles arrivent.
    LaunchedEffect(all.size) { vm.refreshSaved(all) }
    // Poids des imports du projet, relu à chaque pas d'import et à chaque changement des photos enregistrées.
    LaunchedEffect(project?.id) {
        // The effect restarts when the project id changes and returns at once while there is no
        // project. Null import progress values are dropped, so each real import step or change to
        // savedHandles recomputes the cache size on the IO dispatcher.
        val pid = project?.id ?: return@LaunchedEffect
        merge(ImportProgressToUnitFlow(vm.importProgress.filterNotNull()), SetToUnitFlow(vm.savedHandles))
            .collect { importsBytes = withContext(Dispatchers.IO) { vm.projectCacheBytes(pid) } }
    }
    // Historique des livraisons du projet, plus récentes d'abord, avec leur couverture.
    val history by produceState(emptyList<Pair<DeliveryRecord, Bitmap?>>(), deliveries, project?.id) {
        // The history is rebuilt on the IO dispatcher whenever deliveries or the project id
        // change. With no project, pid is null and only records whose projectId is null could
        // match.
        val pid = project?.id
        value = withContext(Dispatchers.IO) {
            // Records with an empty coverPath get a null bitmap without any file access. A failed
            // load from loadCoverBitmap also gives null, and such records stay in the list without
            // a picture.
            deliveries.filter { it.projectId == pid }.sortedByDescending { it.dateMs }
                .map { it to it.coverPath.takeIf { p -> p.isNotEmpty() }?.let { p -> loadCoverBitmap(p)?.asAndroidBitmap() } }
        }
    }
    // Keyed on coverUri, so the logo reloads only when the cover changes. It is null until loading
    // finishes, and stays null when the project has no cover.
    val cover by produceState<ImageBitmap?>(null, project?.coverUri) {
        value = project?.coverUri?.let { withContext(Dispatchers.IO) { loadCoverBitmap(it) } }
    }

    // The Box stacks everything declared after the Column on top of it, in source order.
    Box(Modifier.fillMaxSize().background(paper)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // ── En-tête : retour, projet, menu ──
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleButton(Icons.Filled.ChevronLeft, stringResource(R.string.gal_back_projects), onBack)
                Spacer(Modifier.width(10.dp))
                // The logo and its spacer appear only once the cover has loaded, so the title
                // moves right when it arrives.
                cover?.let {
                    Image(
                        it, stringResource(R.string.gal_project_logo),
                        Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(10.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        project?.name ?: stringResource(R.string.gal_this_project),
                        color = ink, style = MaterialTheme.typography.titleMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Copied into a local so the null check smart-casts; project is a delegated
                    // property, which Kotlin cannot smart-cast.
                    val p = project
                    if (p != null) {
                        Text(
                            p.dateLabel.ifBlank { stringResource(R.string.gal_unknown_date) } + " · " +
                                stringResource(if (p.delivered) R.string.status_delivered else R.string.status_in_progress),
                            color = inkSoft, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                val p = project
                if (p != null) {
                    Box {
                        CircleButton(Icons.Filled.MoreVert, stringResource(R.string.gal_project_menu)) { menuOpen = true }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.gal_duplicate_project)) },
                                onClick = { menuOpen = false; onDuplicateProject() },
                            )
                            // The toast text is chosen from p.delivered as it was before the
                            // update, so it reports the new state: a project that was delivered
                            // gets the reopened message.
                            DropdownMenuItem(
                                text = { Text(stringResource(if (p.delivered) R.string.gal_reopen_project else R.string.gal_close_project)) },
                                onClick = {
                                    menuOpen = false
                                    vm.updateProject(p.copy(delivered = !p.delivered))
                                    Toast.makeText(
                                        context,
                                        context.getString(if (p.delivered) R.string.gal_project_reopened else R.string.gal_project_closed),
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                },
                            )
                            DropdownMenuItem(
                                text = {
                                    Column {
                                        Text(stringResource(R.string.gal_clear_cache_item))
                                        // importsBytes / 1_048_576 is integer division into whole
                                        // mebibytes: 1_500_000 bytes shows as 1, and anything
                                        // under 1_048_576 shows as 0.
                                        Text(
                                            stringResource(R.string.gal_imports_mb, (importsBytes / 1_048_576).toInt()),
                                            color = inkSoft, style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                },
                                onClick = { menuOpen = false; confirmClearCache = true },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.gal_free_space)) },
                                onClick = {
                                    menuOpen = false
                                    scope.launch {
                                        // freeStorage runs on the IO dispatcher inside the
                                        // screen's coroutine scope, and the toast shows only after
                                        // it returns. Leaving the screen cancels that scope, so
                                        // the toast may not appear.
                                        withContext(Dispatchers.IO) { vm.freeStorage() }
                                        Toast.makeText(context, context.getString(R.string.gal_space_freed), Toast.LENGTH_SHORT).show()
                                    }
                                },
                            )
                            // Deleting the project only raises the confirmation flag; the deletion
                            // itself happens in the dialog further down.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.gal_delete_project_item), color = Bad) },
                                onClick = { menuOpen = false; confirmDeleteProject = true },
                            )
                        }
                    }
                }
            }

            // ── Appareil : état, rechargement, reprise, journal ──
            StatusCard(
                state = link,
                refreshing = refreshing,
                showJournal = showJournal,
                onConnect = { vm.link.connect() },
                onReconnect = { vm.link.forceRecover() },
                onReload = { vm.link.refresh() },
                onToggleJournal = { showJournal = !showJournal },
            )
            if (showJournal) JournalPanel(journal)

            // ── Cartes de l'appareil ──
            if (cards.size > 1) {
                // Card chips appear only when the device reports more than one card. Each shows
                // label and count, and tapping one goes through vm.selectCard; the highlight
                // follows selectedCard, not the tap.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    cards.forEach { card ->
                        DeliveryChip(
                            label = "${card.label} · ${card.count}",
                            icon = null, qr = false,
                            selected = card.id == selectedCard,
                            onClick = { vm.selectCard(card.id) },
                        )
                    }
                }
            }

            // ── Filtres, type de fichier, affichage, sélection ──
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each dropdown marks the option equal to the current value and shows that value's
                // text as its label. Filter and media mode are sent to the view model, while view
                // mode only changes local state.
                PickerDropdown(
                    label = stringResource(filter.labelRes),
                    icon = Icons.Outlined.FilterList,
                    options = GalleryFilter.entries.map { DropOption(it, stringResource(it.labelRes), it == filter) },
                    onSelect = { vm.setFilter(it) },
                    modifier = Modifier.weight(1f),
                )
                PickerDropdown(
                    label = stringResource(mediaMode.labelRes),
                    icon = Icons.Outlined.PhotoLibrary,
                    options = MediaMode.entries.map { DropOption(it, stringResource(it.labelRes), it == mediaMode) },
                    onSelect = { vm.setMediaMode(it) },
                    modifier = Modifier.weight(1f),
                )
                PickerDropdown(
                    label = stringResource(viewMode.labelRes),
                    icon = Icons.Outlined.GridView,
                    options = ViewMode.entries.map { DropOption(it, stringResource(it.labelRes), it == viewMode) },
                    onSelect = { viewMode = it },
                    modifier = Modifier.weight(1f),
                )
                // The Choose pill hides once selecting is on; the close button on the selection
                // bar is the way back.
                if (!selecting) {
                    Text(
                        stringResource(R.string.select_choose),
                        Modifier.clip(RoundedCornerShape(999.dp)).background(ink)
                            .clickable { selecting = true }.padding(horizontal = 12.dp, vertical = 7.dp),
                        color = onInk, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // ── Import : progression, compte rendu, alerte de mémoire ──
            importProgress?.let { p ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text(
                        stringResource(R.string.gal_import_progress, p.done, p.total),
                        color = inkSoft, style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The fraction is computed only when total > 0, so an import with no files
                    // shows an empty bar instead of dividing by zero. For example, done 3 of total
                    // 12 gives 0.25.
                    LinearProgressIndicator(
                        progress = { if (p.total > 0) p.done.toFloat() / p.total else 0f },
                        modifier = Modifier.fillMaxWidth(), color = ink, trackColor = cloud,
                    )
                }
            }
            // The import report has a close icon that asks the view model to clear it. The cache
            // warning has none and stays as long as vm.cacheWarning is non-null.
            importReport?.let { Banner(it, ink) { vm.clearImportReport() } }
            cacheWarning?.let { Banner(it, Warn, null) }

            // ── Photos ──
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The empty case still uses a LazyColumn so the delivery history can follow the
                // empty-state message.
                if (photos.isEmpty()) {
                    LazyColumn(contentPadding = PaddingValues(16.dp)) {
                        item {
                            // loading is true only when no items exist yet and the link is
                            // connecting or connected. filtered is true when items exist but none
                            // are shown, and its action resets both filter and media mode. When
                            // both are false, EmptyState draws nothing.
                            EmptyState(
                                loading = all.isEmpty() && (link is LinkState.Connected || link is LinkState.Connecting),
                                filtered = all.isNotEmpty(),
                                onRemoveFilter = { vm.setFilter(GalleryFilter.ALL); vm.setMediaMode(MediaMode.TOUT) },
                            )
                        }
                        if (history.isNotEmpty()) item { PhotoListDeliveryHistory(history, onResend)(this) }
                    }
                } else if (viewMode == ViewMode.LISTE) {
                    val listState = rememberLazyListState()
                    // The effect restarts when photos changes. It watches the index of the last
                    // visible row, or 0 when nothing is laid out, and hands each value to a
                    // collector built from the current photos and vm.link.loadMore.
                    LaunchedEffect(listState, photos) {
                        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                            .collect(PhotoListLoadMore<PhotoItem>(photos) { vm.link.loadMore() })
                    }
                    // Row keys come from each item's handle, so scroll position and row state
                    // follow a photo across list updates.
                    LazyColumn(state = listState, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
                        items(
                            count = photos.size,
                            key = PhotoListItemKey({ it.handle }, photos),
                            contentType = PhotoListContentType(PhotoListNoContentType, photos),
                        ) { idx ->
                            PhotoListItem(
                                items = photos, photos = photos, selection = selection,
                                onToggleSelect = { PhotoListToggleSelect(toggleSelect, it)() },
                                onOpen = open, selecting = selecting,
                                onToggleFavorite = { PhotoListToggleFavorite(vm::toggleFavorite, it)() },
                                sentHandles = sentHandles,
                            )(this, idx)
                        }
                        // The delivery history comes after the last photo, as a single extra item.
                        if (history.isNotEmpty()) item { PhotoListDeliveryHistory(history, onResend)(this) }
                    }
                } else {
                    val gridState = rememberLazyGridState()
                    LaunchedEffect(gridState, photos) {
                        // Same trigger as the list view, but reading the last visible cell of the
                        // grid.
                        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                            .collect(PhotoListLoadMore<PhotoItem>(photos) { vm.link.loadMore() })
                    }
                    // The column count comes from viewMode.columns, so switching between grid
                    // modes reflows the same photos.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(viewMode.columns),
                        state = gridState,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        items(
                            count = photos.size,
                            key = PhotoGridItemKey({ it.handle }, photos),
                            span = PhotoGridSpan({ _, _ -> GridItemSpan(1) }, photos),
                            contentType = PhotoGridContentType(PhotoGridNoContentType, photos),
                        ) { index ->
                            PhotoGridItemContent(
                                items = photos, photos = photos, selection = selection, selecting = selecting,
                                sentHandles = sentHandles, onOpen = open, onToggleSelect = toggleSelect,
                                onToggleFavorite = vm::toggleFavorite,
                            )(this, index)
                        }
                        // The history item spans maxLineSpan, a full grid row, so it sits below
                        // the photos instead of in one cell.
                        if (history.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                PhotoGridDeliveryHistory(history, onResend)(this)
                            }
                        }
                    }
                }
            }

            // ── Barre de sélection : import, suppression des copies locales, envoi ──
            if (selecting) {
                Row(
                    Modifier.fillMaxWidth().background(cloud).padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Cancelling clears vm.selection and leaves selection mode. This button shows
                    // even when nothing is selected.
                    CircleButton(Icons.Filled.Close, stringResource(R.string.gal_cancel_selection)) {
                        vm.clearSelection(); selecting = false
                    }
                    // pluralStringResource gets the count twice: once to pick the plural form and
                    // once as the format argument.
                    Text(
                        pluralStringResource(R.plurals.gal_selected, selected.size, selected.size),
                        Modifier.weight(1f), color = ink, style = MaterialTheme.typography.titleMedium,
                    )
                    // The three actions appear only when at least one item is selected. Import and
                    // delete act on selected at the moment of the tap.
                    if (selected.isNotEmpty()) {
                        CircleButton(Icons.Outlined.Download, stringResource(R.string.viewer_import_local)) {
                            vm.importInBackground(selected)
                        }
                        CircleButton(Icons.Outlined.DeleteOutline, stringResource(R.string.gal_delete_selection_cd)) {
                            confirmDeleteSelection = true
                        }
                        CircleButton(Icons.Outlined.Share, stringResource(R.string.share_send_photos)) {
                            sendChosen.value = selected
                            showSend.value = true
                        }
                    }
                }
            }
        }

        // ── Confirmations ──
        if (confirmDeleteProject) {
            // The project is deleted through onDeleteProject, not the view model. The flag is
            // cleared first so the dialog closes.
            ConfirmDialog(
                stringResource(R.string.gal_delete_project_title), stringResource(R.string.gal_delete_project_body),
                stringResource(R.string.action_delete),
                onConfirm = { confirmDeleteProject = false; onDeleteProject() },
                onDismiss = { confirmDeleteProject = false },
            )
        }
        if (confirmDeleteSelection) {
            // selected is read when Confirm is tapped. The selection is cleared right after
            // deleteLocalBatch is called, without waiting for its callback, which is what shows
            // the toast.
            ConfirmDialog(
                stringResource(R.string.gal_delete_selection_title), stringResource(R.string.gal_delete_selection_body),
                stringResource(R.string.action_delete),
                onConfirm = {
                    confirmDeleteSelection = false
                    vm.deleteLocalBatch(selected) {
                        Toast.makeText(context, context.getString(R.string.gal_deleted_from_phone), Toast.LENGTH_SHORT).show()
                    }
                    vm.clearSelection(); selecting = false
                },
                onDismiss = { confirmDeleteSelection = false },
            )
        }
        if (confirmClearCache) {
            // Nothing happens when no project is loaded. freed is turned into whole mebibytes by
            // integer division, as in the menu.
            ConfirmDialog(
                stringResource(R.string.gal_clear_cache_title), stringResource(R.string.gal_clear_cache_body),
                stringResource(R.string.action_ok),
                onConfirm = {
                    confirmClearCache = false
                    project?.id?.let { pid ->
                        vm.clearProjectCache(pid) { freed ->
                            Toast.makeText(context, context.getString(R.string.gal_freed, (freed / 1_048_576).toInt()), Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onDismiss = { confirmClearCache = false },
            )
        }

        // ── Envoi de la sélection : partager (choix de l'app) ou créer un lien ──
        val first = sendChosen.value?.firstOrNull()
        // The sheet needs both the flag and a first chosen item, so with an empty sendChosen
        // nothing shows even if showSend is true.
        if (showSend.value && first != null) {
            // Share launches SendRetouchedSelection with the first chosen item, a default
            // EditState and medium size. Link only raises the attestation dialog, and link
            // creation waits for its confirmation.
            SendChoiceSheet(
                backendReady = backend.isConfigured,
                busy = busy.value,
                onShare = {
                    scope.launch {
                        SendRetouchedSelection(
                            context, first, {}, vm, noEdits, EditState(), SendSize.MOYEN,
                            busyMsg, busy, sendChosen, showSend, pendingShare,
                        )()
                    }
                },
                onLink = { attest = true },
                onDismiss = { showSend.value = false },
            )
        }
        if (attest && first != null) {
            // commercial is true unless the project's rights mode is NON_COMMERCIAL, including
            // when the project or its settings are null. Confirming closes both the dialog and the
            // send sheet before link creation starts.
            RightsAttestationDialog(
                commercial = project?.settings?.rights != RightsMode.NON_COMMERCIAL,
                onConfirm = {
                    attest = false
                    showSend.value = false
                    scope.launch {
                        CreateDeliveryLinkSelection(
                            context, first, {}, vm, noEdits, EditState(),
                            busyMsg, busy, sendChosen, deliveryLink,
                        )()
                    }
                },
                onCancel = { attest = false },
                onOpenLegal = { legalDoc = it },
            )
        }
        // The busy overlay waits until the send sheet is closed, since the sheet is given busy
        // itself. Without busyMsg it falls back to the publishing text.
        if (busy.value && !showSend.value) {
            DeliveryBusyOverlay(vm, busyMsg.value ?: stringResource(R.string.gal_publishing))
        }
        // Dismissing the chooser only clears pendingShare; the prepared files are not touched
        // here.
        pendingShare.value?.let { files ->
            AppChooserSheet(
                count = files.size,
                busy = busy.value,
                onPick = { pkg -> scope.launch { ShareFilesTo(vm, files, pkg ?: "", context, pendingShare)() } },
                onDismiss = { pendingShare.value = null },
            )
        }
        // Closing the overlay clears deliveryLink, which removes it from the screen.
        deliveryLink.value?.let { url ->
            DeliveryLinkOverlay(url) { deliveryLink.value = null }
        }
        // LegalOverlay is declared after the other overlays, so it draws above them.
        legalDoc?.let { LegalOverlay(it) { legalDoc = null } }

        // ── Visionneuse ──
        viewerIndex?.let { idx ->
            PhotoViewer(model = vm, photos = photos, startIndex = idx, onClose = { viewerIndex = null })
        }
    }
}

/** Carte d'état de l'appareil : pastille, titre, description et l'action qui convient. */
@Composable
private fun StatusCard(
    state: LinkState,
    refreshing: Boolean,
    showJournal: Boolean,
    onConnect: () -> Unit,
    onReconnect: () -> Unit,
    onReload: () -> Unit,
    onToggleJournal: () -> Unit,
) {
    // Each LinkState gives a dot colour, whether the dot pulses, a title and a subtitle. A
    // connected device pulses only while listeningLive, and its subtitle switches to the reloading
    // text while refreshing.
    val visual = when (state) {
        LinkState.NoDevice -> StatusVisual(inkSoft, false, stringResource(R.string.cam_no_device_to_consult), stringResource(R.string.status_unplugged_desc))
        is LinkState.PermissionNeeded -> StatusVisual(Warn, true, stringResource(R.string.status_permission_title), stringResource(R.string.status_permission_desc))
        is LinkState.Connecting -> StatusVisual(Warn, true, stringResource(R.string.status_connecting_title), stringResource(R.string.status_connecting_desc))
        is LinkState.Connected -> StatusVisual(
            Good, state.listeningLive, state.model,
            stringResource(if (refreshing) R.string.status_reloading else R.string.status_connected_desc),
        )
        is LinkState.Released -> StatusVisual(inkSoft, false, state.label, stringResource(R.string.status_camera_free_desc))
        is LinkState.Failed -> StatusVisual(Bad, false, stringResource(R.string.status_link_failed_title), state.reason)
    }
    // rememberInfiniteTransition is called only in this branch, so a change in pulsing adds or
    // removes the animation. The alpha goes from 1 to 0.3 and back, 700 ms each way.
    val pulse = if (visual.pulsing) {
        rememberInfiniteTransition(label = "pulse").animateFloat(
            initialValue = 1f, targetValue = 0.3f,
            animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "dot",
        ).value
    } else 1f
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.6.dp, hairline, RoundedCornerShape(16.dp))
            // Appareil libéré : un tap le reprend.
            .clickable(enabled = state is LinkState.Released, onClick = onConnect)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // alpha is applied before clip and background, so the pulse fades the whole dot.
        Box(Modifier.size(10.dp).alpha(pulse).clip(CircleShape).background(visual.color))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(visual.title, color = ink, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(visual.subtitle, color = inkSoft, style = MaterialTheme.typography.bodySmall)
            Text(
                stringResource(if (showJournal) R.string.journal_hide else R.string.journal_show),
                Modifier.padding(top = 4.dp).clickable(onClick = onToggleJournal),
                color = ink, style = MaterialTheme.typography.bodySmall,
            )
        }
        // Connected shows a reload button, while Failed, Connecting and PermissionNeeded show a
        // reconnect pill that calls onReconnect. NoDevice and Released get no button, and for
        // Released the whole card is tappable instead.
        when (state) {
            is LinkState.Connected -> CircleButton(Icons.Outlined.Refresh, stringResource(R.string.status_reload_cd), onReload)
            is LinkState.Failed, is LinkState.Connecting, is LinkState.PermissionNeeded -> Text(
                stringResource(R.string.gal_reconnect),
                Modifier.clip(RoundedCornerShape(999.dp)).border(1.6.dp, hairline, RoundedCornerShape(999.dp))
                    .clickable(onClick = onReconnect).padding(horizontal = 12.dp, vertical = 7.dp),
                color = ink, style = MaterialTheme.typography.bodySmall,
            )
            else -> Unit
        }
    }
}

/** Journal horodaté de la liaison, le plus récent en haut. */
@Composable
private fun JournalPanel(lines: List<LogLine>) {
    // One formatter is remembered per panel; HH:mm:ss keeps only the time of day.
    val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    // heightIn(max = 180.dp) comes before verticalScroll, so a long log scrolls inside a capped
    // box instead of pushing the photos down.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp)).background(cloud)
            .heightIn(max = 180.dp).verticalScroll(rememberScrollState()).padding(10.dp),
    ) {
        Text(stringResource(R.string.journal_title), color = inkSoft, style = MaterialTheme.typography.labelSmall)
        // asReversed gives a reversed view without copying, so the last entry in lines, the
        // newest, is drawn first.
        lines.asReversed().forEach { line ->
            val color = when (line.level) {
                LogLine.Level.GOOD -> Good
                LogLine.Level.WARN -> Warn
                LogLine.Level.ERROR -> Bad
                LogLine.Level.INFO -> ink
            }
            // Each line is its formatted time, two spaces, then the text, in the colour of its
            // level.
            Text("${fmt.format(Date(line.atMillis))}  ${line.text}", color = color, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A bordered message row where border, text and icon share one colour. The close icon appears only
 * when onClose is non-null.
 */
@Composable
private fun Banner(text: String, color: Color, onClose: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp)).border(1.6.dp, color, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = color, style = MaterialTheme.typography.bodySmall)
        if (onClose != null) {
            Icon(
                Icons.Filled.Close, stringResource(R.string.viewer_close),
                Modifier.size(18.dp).clickable(onClick = onClose), tint = color,
            )
        }
    }
}

/**
 * Shows a spinner while loading, or a message with a reset button when filters hide everything.
 * loading is checked first and wins when both flags are set.
 */
@Composable
private fun EmptyState(loading: Boolean, filtered: Boolean, onRemoveFilter: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(24.dp), color = ink, strokeWidth = 2.dp)
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.empty_loading), color = inkSoft, style = MaterialTheme.typography.bodyMedium)
        } else if (filtered) {
            Text(
                stringResource(R.string.empty_no_photo_filter),
                color = inkSoft, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.gal_remove_filter),
                Modifier.clip(RoundedCornerShape(999.dp)).border(1.6.dp, hairline, RoundedCornerShape(999.dp))
                    .clickable(onClick = onRemoveFilter).padding(horizontal = 14.dp, vertical = 8.dp),
                color = ink, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Tapping outside the dialog and the Cancel button both call onDismiss; only the confirm button
 * calls onConfirm.
 */
@Composable
private fun ConfirmDialog(title: String, body: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = ink) },
        text = { Text(body, color = inkSoft) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = ink) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel), color = ink) } },
        containerColor = paper,
    )
}

/** Voile d'attente d'une préparation ou d'une publication, avec la progression de deliveryProgress. */
@Composable
internal fun DeliveryBusyOverlay(vm: GalleryViewModel, label: String) {
    val progress by vm.deliveryProgress.collectAsStateWithLifecycle()
    // A full-screen clickable with no indication swallows taps, so nothing underneath reacts while
    // work is in progress.
    Box(
        Modifier.fillMaxSize().background(ink.copy(alpha = 0.35f))
            .clickable(remember { MutableInteractionSource() }, null) { },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.clip(RoundedCornerShape(20.dp)).background(paper).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(Modifier.size(28.dp), color = ink, strokeWidth = 2.dp)
            Spacer(Modifier.height(12.dp))
            Text(label, color = ink, style = MaterialTheme.typography.bodyMedium)
            // The progress line shows only while deliveryProgress is non-null. Phase PREP picks
            // the preparation text, and every other phase picks the sending text.
            progress?.let { p ->
                Text(
                    stringResource(
                        if (p.phase == GalleryViewModel.DeliveryPhase.PREP) R.string.editor_prep_progress else R.string.editor_send_progress,
                        p.done, p.total,
                    ),
                    color = inkSoft, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
