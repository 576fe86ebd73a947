/*
 * Hosts the full-screen photo editor. `EditScreen` holds the current `EditState`, a per-photo undo
 * stack and a map of edits made this session, and turns them into a preview bitmap in background
 * coroutines. It uses either a scaled JPEG run through `runEditPipeline`, or `RawRenderer` output
 * when a RAW decoder is available. `editorStage` and `editorImageArea` draw that preview and apply
 * colour, crop, effects and watermark live on the canvas, while the tab panel writes changes back
 * through `setEdit`. Edits reach the view model continuously through `EditSaver`, then again on
 * close or save. The `launch*` functions run the share, link and returned-file flows on the
 * screen's coroutine scope and set the states the overlays read.
 */
package com.ellatra.app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatra.app.R
import com.ellatra.app.camera.LinkState
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.Looks
import com.ellatra.app.edit.RawDecoder
import com.ellatra.app.edit.RawRenderer
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.gallery.PhotoItem
import com.ellatra.app.util.CropTransform
import com.ellatra.app.util.Effects
import com.ellatra.app.util.Geometry
import com.ellatra.app.util.Watermark
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// ═══════════════════════════════════════════════════════════════════════════
//  Éditeur
// ═══════════════════════════════════════════════════════════════════════════

/**
 * Éditeur plein écran d'une photo : l'aperçu retouché (réduit à 1600 px ; un RAW est développé
 * quand le décodeur est là, sinon montré par son aperçu JPEG), le panneau à onglets (looks,
 * lumière, couleur, effets, cadrage) dont les curseurs s'affichent dans le HUD, la comparaison
 * avec l'original, annuler / réinitialiser, les rendus enregistrés, l'application au lot, l'envoi
 * des photos retouchées et l'aller-retour avec un autre éditeur.
 *
 * [item] est la photo éditée, [nav] les photos parcourues avec elle (le lot où choisir les photos
 * à envoyer ou à synchroniser ; la photo éditée en fait toujours partie). Chaque retouche est
 * enregistrée pour sa photo au fil de l'eau ([EditSaver]) ; « Enregistrer » retient aussi le look
 * pour les nouvelles photos, puis ferme. [onClose] ferme l'éditeur (retour système compris).
 */
@Composable
fun EditScreen(vm: GalleryViewModel, item: PhotoItem, nav: List<PhotoItem>, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This guarantees the edited photo is in the list. If `nav` lacks it, it goes in front: nav
    // [A, B] with item C gives [C, A, B].
    val photos = remember(nav, item) { if (nav.any { it.handle == item.handle }) nav else listOf(item) + nav }

    // ── Édition : celle de la photo, sinon le look retenu pour les nouvelles photos ──
    val edits = remember { mutableStateMapOf<Int, EditState>() }
    // There is no key, so this is computed once per screen. It is the fallback for every photo
    // that has no saved edit of its own.
    val sessionBase = remember { vm.editPresetForNewPhoto() ?: EditState() }
    // Keyed on the handle, so switching photos reloads that photo's saved edit, or falls back to
    // `sessionBase`.
    var edit by remember(item.handle) { mutableStateOf(vm.editFor(item) ?: sessionBase) }
    // Each photo gets its own undo stack, a list of earlier states with the newest last.
    val undoStack = remember(item.handle) { mutableStateOf(emptyList<EditState>()) }
    // The previous `edit` is pushed before it is replaced, so undo returns exactly to it. Writing
    // into `edits` is what lets the saver and `close` see the change.
    val setEdit: (EditState) -> Unit = { e ->
        undoStack.value = undoStack.value + edit
        edit = e
        edits[item.handle] = e
    }
    // Undo pops the last state and restores it without pushing anything, so there is no redo. An
    // empty stack does nothing. The trailing `Unit` gives the lambda the `() -> Unit` type its
    // callers expect.
    val onUndo = {
        undoStack.value.lastOrNull()?.let { e ->
            undoStack.value = undoStack.value.dropLast(1)
            edit = e
            edits[item.handle] = e
        }
        Unit
    }
    // This runs once for the screen. `snapshotFlow` emits a fresh copy of the map each time any
    // entry changes, and each copy goes to the `EditSaver` collector. The collector also holds a
    // mutable reference that starts as an empty map.
    LaunchedEffect(Unit) {
        val last = Ref.ObjectRef<Map<Int, EditState>>().apply { element = emptyMap() }
        snapshotFlow { edits.toMap() }.collect(EditSaver(last, photos, vm))
    }
    // Only a photo changed this session has an entry in `edits`, so closing an untouched photo
    // writes nothing. Closing does not remember the look for new photos.
    val close = {
        edits[item.handle]?.let { vm.saveEdit(item, it) }
        onClose()
    }
    // Save writes the current edit even if it is unchanged. It also records the look for new
    // photos before closing.
    val save = {
        vm.rememberEditLook(edit)
        vm.saveEdit(item, edit)
        onClose()
    }
    // System back goes through `close`, so a pending edit is saved there too.
    BackHandler { close() }

    // ── Source : la photo pleine (JPEG, ou aperçu JPEG du RAW), réduite pour l'aperçu ──
    var src by remember(item.handle) { mutableStateOf<Bitmap?>(null) }
    // The loader reports a fraction, which is stored as a whole percentage: 0.37 becomes 37.
    var loadPct by remember(item.handle) { mutableIntStateOf(0) }
    var loadFailed by remember(item.handle) { mutableStateOf(false) }
    // `loadFull` returns a pair whose first element is the bitmap. A null there marks failure,
    // which the status text reads. Scaling runs off the main thread.
    LaunchedEffect(item.handle) {
        val full = vm.loadFull(item) { loadPct = (it * 100).toInt() }.first
        if (full == null) loadFailed = true else src = withContext(Dispatchers.Default) { scalePreview(full) }
    }

    // ── RAW développé (décodeur natif présent seulement) ──
    val rawMode = !item.photo.isJpeg && RawDecoder.isAvailable()
    var renderer by remember(item.handle) { mutableStateOf<RawRenderer?>(null) }
    // This starts true only in RAW mode. It is cleared once the attempt finishes, whether or not a
    // renderer came out of it.
    var rawLoading by remember(item.handle) { mutableStateOf(rawMode) }
    var rawProgress by remember(item.handle) { mutableFloatStateOf(0f) }
    LaunchedEffect(item.handle) {
        if (rawMode) {
            val img = vm.loadRaw(item) { rawProgress = it }
            // A renderer that is not ready is discarded. `renderer` then stays null and the JPEG
            // path stays in use.
            renderer = img?.let { withContext(Dispatchers.Default) { RawRenderer(it) } }?.takeIf { it.isReady }
        }
        rawLoading = false
    }
    // Keyed on the renderer, so the disposable is replaced whenever a new renderer arrives or the
    // screen leaves.
    DisposableEffect(renderer) { RendererDisposable(renderer) }
    // Both RAW render tasks below receive this same mutex and the same renderer.
    val rawMutex = remember { Mutex() }
    var rawShown90 by remember(item.handle) { mutableStateOf<Bitmap?>(null) }
    var rawNoLook90 by remember(item.handle) { mutableStateOf<Bitmap?>(null) }
    // Keyed on the whole edit, so every change restarts this and cancels a render still in
    // progress. The result is rotated by the photo's orientation.
    LaunchedEffect(renderer, edit) {
        val r = renderer ?: return@LaunchedEffect
        val e = edit
        rawShown90 = withContext(Dispatchers.Default) { FilteredRenderTask(rawMutex, r, e).render() }
            ?.let { Geometry.rotate(it, item.photo.orientation) }
    }
    // The key drops the look. Switching from one look to another leaves the key equal, so this
    // neutral render is not redone, while an exposure change does restart it.
    LaunchedEffect(renderer, edit.copy(look = null)) {
        val r = renderer ?: return@LaunchedEffect
        val e = edit
        rawNoLook90 = withContext(Dispatchers.Default) { NeutralRenderTask(rawMutex, r, e).render() }
            ?.let { Geometry.rotate(it, item.photo.orientation) }
    }
    // Until a ready renderer exists, even a RAW photo is shown through the JPEG path.
    val rawActive = renderer != null

    // ── Chemin JPEG : tonalité + flash hors du fil principal ; couleurs et cadrage au dessin ──
    val toneMutex = remember { Mutex() }
    var base by remember(item.handle) { mutableStateOf<Bitmap?>(null) }
    // This is not keyed on the photo, and it drives the small spinner in the stage.
    var rendering by remember { mutableStateOf(false) }
    // Only tone, matte, clarity, look and intensity restart the pipeline. Moving the temperature
    // slider, for example, changes only the colour matrix applied at draw time.
    LaunchedEffect(src, edit.toneHighlights(), edit.toneShadows(), edit.matte, edit.effClarity(), edit.look, edit.filterIntensity) {
        val s = src ?: return@LaunchedEffect
        val e = edit
        // If the keys change mid-render, the coroutine is cancelled before `rendering = false`.
        // The next run then sets it again.
        rendering = true
        base = withContext(Dispatchers.Default) { runEditPipeline(toneMutex, e, s) }
        rendering = false
    }
    // The RAW render takes priority whenever it is active. Otherwise the JPEG pipeline's output is
    // used.
    val developed = if (rawActive) rawShown90 else base
    // The user's rotation is applied on top of the developed bitmap. Remembering it means the
    // rotation is not recomputed on each recomposition.
    val shown = remember(developed, edit.rotation) { developed?.let { Geometry.rotate(it, edit.rotation) } }
    // Le rendu RAW porte déjà couleurs, tonalité et look : il ne reste que cadrage et effets
    val drawEdit = if (rawActive) edit.forRawExport() else edit

    // ── Filigrane du projet ──
    val project by vm.currentProject.collectAsState()
    // With no current project, a default watermark configuration is used.
    val wmConfig = project?.settings?.watermark ?: WatermarkConfig()
    // The logo loads on the IO dispatcher and reloads only when its URI changes. With no URI the
    // value stays null, and no watermark is drawn.
    val wmLogo by produceState<Bitmap?>(null, wmConfig.logoUri) {
        value = wmConfig.logoUri?.let { withContext(Dispatchers.IO) { loadLogoBitmap(it, context) }?.asAndroidBitmap() }
    }

    // ── États du panneau, des dialogues et des envois ──
    val hud = remember { mutableStateOf<Pair<String, String>?>(null) }
    val panelVisible = remember { mutableStateOf(true) }
    val tabState = remember { mutableStateOf(ETab.FILTRES) }
    // The panel opens on the category containing the current look, or on the first category when
    // the look is in none of them.
    val categoryState = remember { mutableStateOf(Looks.categories.firstOrNull { edit.look in it.looks } ?: Looks.categories.first()) }
    val busy = remember { mutableStateOf(false) }
    val busyMsg = remember { mutableStateOf<String?>(null) }
    val showSaveRendu = remember { mutableStateOf(false) }
    val showRendus = remember { mutableStateOf(false) }
    var comparing by remember { mutableStateOf(false) }
    var panelHeight by remember { mutableIntStateOf(0) }
    val sendChosen = remember { mutableStateOf<List<PhotoItem>?>(null) }
    val showSend = remember { mutableStateOf(false) }
    val pendingShare = remember { mutableStateOf<List<File>?>(null) }
    val deliveryLink = remember { mutableStateOf<String?>(null) }
    val externalFile = remember { mutableStateOf<File?>(null) }
    val returnedFile = remember { mutableStateOf<File?>(null) }
    // 1 = photos à envoyer, 2 = photos qui reçoivent ces réglages
    var selectMode by remember { mutableIntStateOf(0) }
    // Holds the photo handles ticked in selection mode.
    val chosen = remember { mutableStateListOf<Int>() }
    val backend by vm.backendConfig.collectAsState()

    // Les photos envoyées sans retouche propre gardent le réglage de base avec lequel elles partent
    val fixBaseFor: (List<PhotoItem>) -> Unit = { targets ->
        for (t in targets) if (t.handle !in edits && vm.editFor(t) == null) edits[t.handle] = sessionBase
    }
    // The value returned here is called later with a send size, as
    // `shareRetouched(SendSize.MOYEN)` below shows.
    val shareRetouched = LaunchShareRetouched(scope, context, item, fixBaseFor, vm, edits, sessionBase, busyMsg, busy, sendChosen, showSend, pendingShare)
    val createLink = LaunchCreateLink(scope, showSend, context, item, fixBaseFor, vm, edits, sessionBase, busyMsg, busy, sendChosen, deliveryLink)

    // ── Autre éditeur : export, retour du fichier retouché ──
    val editLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            (res.data?.data ?: externalFile.value?.let { Uri.fromFile(it) })
                ?.let { uri -> scope.launch { importExternalFile(vm, uri, context, returnedFile) } }
        }
    }
    // A cancelled pick returns null and is ignored. The launcher asks for any image type.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { importExternalFile(vm, it, context, returnedFile) } }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val s = src
        val sh = shown
        // Until both the source and the shown bitmap exist, the screen shows only a status message
        // and a back button.
        if (s == null || sh == null) {
            Text(
                when {
                    // Checks run in order. While loading has not failed, it shows the percentage,
                    // or a plain message at 0. After a failure, a disconnected camera comes first,
                    // then a RAW photo without a preview, then a generic message.
                    !loadFailed -> if (loadPct > 0) stringResource(R.string.editor_loading_pct, loadPct) else stringResource(R.string.editor_loading)
                    vm.state.value !is LinkState.Connected -> stringResource(R.string.editor_camera_offline)
                    !item.photo.isJpeg -> stringResource(R.string.editor_raw_no_preview)
                    else -> stringResource(R.string.editor_preview_unavailable)
                },
                color = Color.White, modifier = Modifier.align(Alignment.Center).padding(24.dp),
            )
            // The back button uses `close`, so an edit made before loading failed is still saved.
            IconButton(onClick = close, modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
        } else {
            val cropMode = tabState.value == ETab.CADRAGE
            // Arguments map in order onto `editorStage`'s parameters. The pinch hint appears only
            // in the crop tab at zoom 1. The JPEG badge appears for a non-JPEG photo once RAW
            // loading has ended without a renderer. The gesture callback changes only zoom and
            // pan. The bottom inset is the panel height in pixels while the panel shows, and 0
            // otherwise.
            EditorStage(
                s, sh, drawEdit, hud.value?.first ?: "", comparing, rawProgress, rawLoading,
                { on: Boolean -> comparing = on }, { panelVisible.value = !panelVisible.value }, Modifier.fillMaxSize(),
                cropMode && edit.zoom == 1f, !item.photo.isJpeg && !rawActive && !rawLoading,
                { Toast.makeText(context, context.getString(R.string.editor_jpeg_only), Toast.LENGTH_SHORT).show() },
                wmLogo, wmConfig, close, onUndo, save,
                { g: EditState -> setEdit(edit.copy(zoom = g.zoom, panX = g.panX, panY = g.panY)) },
                { setEdit(EditState()) }, cropMode, undoStack.value.isNotEmpty(), rendering,
                if (panelVisible.value) panelHeight.toFloat() else 0f, hud.value?.second ?: "", 0, 0, 0, 0,
            ).invoke(currentComposer, 0)
            // `onSizeChanged` records the panel's pixel height, which the stage uses to keep the
            // image above the panel.
            AnimatedVisibility(
                panelVisible.value,
                Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.systemBars).onSizeChanged { panelHeight = it.height },
            ) {
                // With several photos, sending opens selection mode 1 with the current photo
                // already ticked. With one photo, the send sheet opens directly with `sendChosen`
                // null.
                EditScreenPanelContent(
                    hud, panelVisible, edit, rawActive, rawNoLook90, rawShown90, s, photos.size > 1, setEdit,
                    onExternal = { scope.launch { exportForEdit(vm, item, context, externalFile, editLauncher) } },
                    onImportEdited = { importLauncher.launch("image/*") },
                    onSend = {
                        if (photos.size > 1) {
                            chosen.clear(); chosen.add(item.handle); selectMode = 1
                        } else {
                            sendChosen.value = null; showSend.value = true
                        }
                    },
                    onUndo = onUndo, canUndo = undoStack.value.isNotEmpty(),
                    onSync = { chosen.clear(); chosen.addAll(photos.map { it.handle }); selectMode = 2 },
                    nav = photos, tabState = tabState, categoryState = categoryState, busyState = busy,
                    showSaveRenduState = showSaveRendu, showRendusState = showRendus,
                )
            }
            // Built once per panel-visibility state object, then shown only while the panel is
            // hidden.
            val settingsButton = remember(panelVisible) { SettingsButtonContent(panelVisible) }
            AnimatedVisibility(!panelVisible.value, Modifier.align(Alignment.BottomCenter)) {
                with(settingsButton) { invoke() }
            }
        }

        // ── Choix des photos : à envoyer, ou qui reçoivent ces réglages ──
        if (selectMode != 0) {
            // This handler is composed after the screen's own `BackHandler`, so while selection is
            // open, back leaves selection instead of closing the editor.
            BackHandler { selectMode = 0 }
            Column(Modifier.fillMaxSize().background(paper).windowInsetsPadding(WindowInsets.systemBars).padding(16.dp)) {
                Text(
                    stringResource(if (selectMode == 1) R.string.editor_photos_to_send else R.string.editor_sync_batch),
                    style = MaterialTheme.typography.titleMedium, color = ink,
                )
                // Only sync mode explains what ticking a photo will do.
                if (selectMode == 2) Text(stringResource(R.string.editor_check_hint), color = inkSoft, fontSize = 13.sp)
                Row {
                    TextButton({ chosen.clear(); chosen.addAll(photos.map { it.handle }) }) { Text(stringResource(R.string.editor_check_all), color = ink) }
                    TextButton({ chosen.clear() }) { Text(stringResource(R.string.editor_uncheck_all), color = ink) }
                }
                // The grid cell content is built once for each photo list and reads `chosen` to
                // show the ticks.
                val cell = remember(photos) { SelectionItemContent(photos, chosen, vm) }
                LazyVerticalGrid(
                    GridCells.Fixed(3), Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(photos.size) { i -> cell(this, i) }
                }
                Spacer(Modifier.height(10.dp))
                // The confirm button is disabled and greyed out while nothing is ticked.
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp)).background(if (chosen.isEmpty()) hairline else ink)
                        .clickable(enabled = chosen.isNotEmpty()) {
                            if (selectMode == 1) {
                                // The selection keeps the order of `photos`, not the order in
                                // which photos were ticked.
                                sendChosen.value = photos.filter { it.handle in chosen }
                                showSend.value = true
                            } else {
                                // Même look et mêmes réglages ; chaque photo garde son cadrage
                                for (h in chosen) if (h != item.handle) {
                                    // The current photo is skipped. Each other photo starts from
                                    // its edit this session, then its saved edit, then
                                    // `sessionBase`. The result goes into `edits`, so `EditSaver`
                                    // persists it.
                                    val own = edits[h] ?: photos.find { it.handle == h }?.let { vm.editFor(it) } ?: sessionBase
                                    edits[h] = own.withLookFrom(edit)
                                }
                            }
                            // Both modes leave selection after confirming.
                            selectMode = 0
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (selectMode == 1) stringResource(R.string.editor_send_n, chosen.size) else stringResource(R.string.editor_apply),
                        color = onInk,
                    )
                }
            }
        }

        // ── Rendus : nommer et enregistrer, liste (appliquer, supprimer) ──
        if (showSaveRendu.value) {
            // The name lives only while the sheet is composed, so reopening the sheet starts with
            // an empty field.
            var name by remember { mutableStateOf("") }
            BottomSheet(onDismiss = { showSaveRendu.value = false }) {
                SheetHandle()
                Spacer(Modifier.height(20.dp))
                Text(stringResource(R.string.editor_name_look), style = MaterialTheme.typography.titleMedium, color = ink)
                Spacer(Modifier.height(12.dp))
                FormField(name, { name = it }, stringResource(R.string.editor_look_placeholder), Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp)).background(if (name.isBlank()) hairline else ink)
                        .clickable(enabled = name.isNotBlank()) {
                            // The look is saved under the typed name. Blank names cannot get here,
                            // because the button is disabled for them.
                            vm.saveRendu(name, edit)
                            showSaveRendu.value = false
                            Toast.makeText(context, context.getString(R.string.editor_look_saved), Toast.LENGTH_SHORT).show()
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(stringResource(R.string.editor_save_render), color = onInk) }
            }
        }
        if (showRendus.value) {
            // The looks are collected only while the dialog is open.
            val rendus by vm.rendus.collectAsState()
            AlertDialog(
                onDismissRequest = { showRendus.value = false },
                title = { Text(stringResource(R.string.editor_my_looks)) },
                text = {
                    if (rendus.isEmpty()) Text(stringResource(R.string.editor_no_looks), color = inkSoft)
                    else LazyColumn {
                        items(rendus) { r ->
                            Row(
                                Modifier.fillMaxWidth().clickable {
                                    // The look is applied through `setEdit`, so undo can reverse
                                    // it. Only the look part comes from the saved one.
                                    setEdit(edit.withLookFrom(r.edit))
                                    showRendus.value = false
                                    Toast.makeText(context, context.getString(R.string.editor_look_applied), Toast.LENGTH_SHORT).show()
                                }.padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(r.name, color = ink)
                                    Text(renduSummary(r.edit), color = inkSoft, fontSize = 12.sp)
                                }
                                // Looks are deleted by name. The list updates through the
                                // collected flow.
                                IconButton({ vm.deleteRendu(r.name) }) {
                                    Icon(Icons.Filled.Delete, stringResource(R.string.action_delete), tint = inkSoft)
                                }
                            }
                        }
                    }
                },
                confirmButton = { TextButton({ showRendus.value = false }) { Text(stringResource(R.string.action_ok)) } },
            )
        }

        // ── Envois : photo(s) retouchée(s), fichier revenu de l'autre éditeur, choix de l'app, lien ──
        if (showSend.value) {
            // `backendReady` tells the sheet whether a link can be created.
            SendChoiceSheet(
                backendReady = backend.isConfigured, busy = busy.value,
                onShare = { shareRetouched(SendSize.MOYEN) }, onLink = { createLink() },
                onDismiss = { showSend.value = false },
            )
        }
        // The returned-file sheet waits until no send sheet or app chooser is showing. Dismissing
        // it drops the returned file.
        returnedFile.value?.let { f ->
            if (!showSend.value && pendingShare.value == null) {
                val shareReturned = LaunchShareReturned(scope, vm, f, context, busy, returnedFile, pendingShare)
                SendChoiceSheet(
                    backendReady = backend.isConfigured, busy = busy.value,
                    onShare = { shareReturned() },
                    onLink = { scope.launch { CreateDeliveryFromFile(vm, f, busy, returnedFile, deliveryLink, context)() } },
                    onDismiss = { returnedFile.value = null },
                )
            }
        }
        // A null package from the chooser is passed on as an empty string.
        pendingShare.value?.let { files ->
            AppChooserSheet(
                count = files.size, busy = busy.value,
                onPick = { pkg -> scope.launch { shareFiles(vm, files, pkg ?: "", context, pendingShare) } },
                onDismiss = { pendingShare.value = null },
            )
        }
        // The overlay's dismiss clears the link, which removes the overlay.
        deliveryLink.value?.let { url -> DeliveryLinkOverlay(url) { deliveryLink.value = null } }
        if (busy.value) {
            val progress by vm.deliveryProgress.collectAsState()
            // The empty `clickable` swallows taps, so nothing behind the dimmed layer reacts while
            // the screen is busy.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).clickable {}, contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(Modifier.height(12.dp))
                    val p = progress
                    Text(
                        when {
                            // Without progress, it shows `busyMsg` or the generic loading text.
                            // During preparation it shows prepared counts, and in any later phase
                            // it shows sent counts.
                            p == null -> busyMsg.value ?: stringResource(R.string.editor_loading)
                            p.phase == GalleryViewModel.DeliveryPhase.PREP -> stringResource(R.string.editor_prep_progress, p.done, p.total)
                            else -> stringResource(R.string.editor_send_progress, p.done, p.total)
                        },
                        color = Color.White,
                    )
                    Text(stringResource(R.string.editor_may_take_seconds), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                }
            }
        }
    }
}

// Résumé d'un rendu : son look puis ses réglages non neutres (« Expo 20 · Chaud 15 · Grain 30 »).
@Composable
private fun renduSummary(e: EditState): String = buildList {
    // The look name comes first, when there is one. Each non-zero setting is shown as a whole
    // percentage: exposure 0.2 gives "20". A temperature of -0.15 picks the cool label with 15,
    // because the sign chooses the label and `abs` gives the value.
    e.look?.let { add(it.name) }
    for ((res, v) in listOf(
        R.string.sum_exp to e.exposure, R.string.sum_contrast to e.contrast,
        (if (e.temperature >= 0f) R.string.sum_warm else R.string.sum_cool) to abs(e.temperature),
        R.string.sum_clarity to e.clarity, R.string.sum_matte to e.matte,
        R.string.sum_grain to e.grain, R.string.sum_vignette to e.vignette,
    )) if (v != 0f) add("${stringResource(res)} ${(v * 100).roundToInt()}")
}.joinToString(" · ")

// Cadre centré au format [ar] dans la place w × h.
private fun cropFrame(ar: Float, w: Float, h: Float): CropFrame =
    if (w / h > ar) CropFrame((w - h * ar) / 2f, 0f, h * ar, h) else CropFrame(0f, (h - w / ar) / 2f, w, w / ar)

/**
 * Corps de [EditorStage] : la scène de l'éditeur — l'image et sa barre ([EditorImageArea]),
 * le HUD du curseur en cours, et en bas la lecture du RAW, l'aide du cadrage, « Original » (maintenu
 * appuyé, montre la photo sans retouche), le badge JPEG et le rendu en cours. [bottomInset] (px)
 * garde l'image au-dessus du panneau.
 */
internal fun editorStage(
    original: Bitmap, shown: Bitmap, edit: EditState, hudName: String, comparing: Boolean,
    rawProgress: Float, rawLoading: Boolean, onComparing: (Boolean) -> Unit, onTap: () -> Unit, modifier: Modifier,
    showHint: Boolean, jpegFallback: Boolean, onJpegInfo: () -> Unit, wmLogo: Bitmap?, wmConfig: WatermarkConfig,
    onBack: () -> Unit, onUndo: () -> Unit, onSave: () -> Unit, onEdit: (EditState) -> Unit, onResetAll: () -> Unit,
    cropMode: Boolean, canUndo: Boolean, rendering: Boolean, bottomInset: Float, hudValue: String,
    changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int,
): Any = runWithComposer(composer, force) {
    // `pointerInput(Unit)` never restarts, so the press handler reads the newest callback through
    // this state.
    val setComparing by rememberUpdatedState(onComparing)
    // The inset arrives in pixels and is converted to dp for the padding.
    Box(modifier.padding(bottom = with(LocalDensity.current) { bottomInset.toDp() })) {
        EditorImageArea(
            this, original, shown, edit, onTap, comparing, wmLogo, wmConfig, onBack, onUndo, onSave, onEdit, onResetAll,
            cropMode, canUndo, 0, 0, 0,
        ).invoke(currentComposer, 0)
        // The HUD appears only while a slider name is set.
        if (hudName.isNotEmpty()) {
            Column(
                Modifier.align(Alignment.Center).clip(RoundedCornerShape(16.dp)).background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(hudName, color = Color.White, fontSize = 13.sp)
                Text(hudValue, color = Color.White, fontSize = 28.sp)
            }
        }
        val pill = Modifier.clip(RoundedCornerShape(999.dp)).background(Color.Black.copy(alpha = 0.55f))
        Column(Modifier.align(Alignment.BottomStart).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (rawLoading) {
                // The loader shows a percentage below 1. Once reading is complete, it shows the
                // developing message.
                Text(
                    if (rawProgress < 1f) stringResource(R.string.editor_raw_pct, (rawProgress * 100).toInt())
                    else stringResource(R.string.editor_raw_developing),
                    color = Color.White, fontSize = 12.sp, modifier = pill.padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
            if (showHint) Text(stringResource(R.string.editor_pinch_hint), color = Color.White, fontSize = 12.sp, modifier = pill.padding(horizontal = 10.dp, vertical = 4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.editor_original), color = if (comparing) Color.Black else Color.White, fontSize = 12.sp,
                    modifier = pill.background(if (comparing) Color.White else Color.Transparent)
                        .pointerInput(Unit) {
                            // `finally` resets comparison even when the press is cancelled rather
                            // than released, so the original never stays stuck on screen.
                            detectTapGestures(onPress = {
                                setComparing(true)
                                try { tryAwaitRelease() } finally { setComparing(false) }
                            })
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
                // The badge is tappable and explains that only the JPEG preview is being shown.
                if (jpegFallback) {
                    Text(
                        stringResource(R.string.editor_jpeg_badge), color = Color.White, fontSize = 12.sp,
                        modifier = pill.clickable { onJpegInfo() }.padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
                if (rendering) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * Corps de [EditorImageArea] : l'image éditée dans son cadre (couleurs, recadrage, redressement,
 * effets et filigrane dessinés comme à l'export ; l'original en comparaison), le cadre et les gestes
 * de cadrage (pincer, glisser) dans l'onglet Cadrage, un toucher qui montre ou masque le panneau,
 * et la barre du haut : retour, annuler, tout réinitialiser, enregistrer.
 */
internal fun editorImageArea(
    scope: BoxScope, original: Bitmap, shown: Bitmap, edit: EditState, onTap: () -> Unit, comparing: Boolean,
    wmLogo: Bitmap?, wmConfig: WatermarkConfig, onBack: () -> Unit, onUndo: () -> Unit, onSave: () -> Unit,
    onEdit: (EditState) -> Unit, onResetAll: () -> Unit, cropMode: Boolean, canUndo: Boolean,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
): Any = runWithComposer(composer, force) {
    // These states let the long-running gesture blocks below read the latest edit, bitmap and
    // callbacks without restarting.
    val cur by rememberUpdatedState(edit)
    val bmp by rememberUpdatedState(shown)
    val set by rememberUpdatedState(onEdit)
    val tap by rememberUpdatedState(onTap)
    with(scope) {
        Canvas(
            Modifier.matchParentSize().windowInsetsPadding(WindowInsets.systemBars).padding(top = 52.dp, start = 8.dp, end = 8.dp, bottom = 8.dp)
                .pointerInput(Unit) { detectTapGestures(onTap = { tap() }) }
                .pointerInput(cropMode) {
                    // Keyed on `cropMode`, so leaving the crop tab stops the transform detector.
                    if (cropMode) detectTransformGestures { _, pan, zoom, _ ->
                        val e = cur
                        // The frame is recomputed from the current crop aspect and canvas size on
                        // every gesture event.
                        val f = cropFrame(CropTransform.aspect(e.crop, bmp.width, bmp.height), size.width.toFloat(), size.height.toFloat())
                        // Zoom is clamped to the range 1 to 5: a current zoom of 4 pinched by 1.5
                        // gives 5, not 6.
                        val z = (e.zoom * zoom).coerceIn(1f, 5f)
                        // Pan limits depend on the total scale, including straightening. The drag
                        // is converted to a fraction of the frame, so 100 px across a 500 px-wide
                        // frame adds 0.2. The result is then clamped to ±limit.
                        val (mx, my) = CropTransform.maxPan(bmp.width, bmp.height, f.fw, f.fh,
                            CropTransform.totalScale(bmp.width, bmp.height, f.fw, f.fh, z, e.straighten), e.straighten)
                        set(e.copy(zoom = z, panX = (e.panX + pan.x / f.fw).coerceIn(-mx, mx), panY = (e.panY + pan.y / f.fh).coerceIn(-my, my)))
                    }
                },
        ) {
            // Comparison draws the original fitted to its own aspect, with no colour, crop or
            // effects.
            if (comparing) {
                // Take a 1000×500 canvas and an aspect of 1.5. The canvas ratio 2 exceeds 1.5, so
                // the frame is 750 wide with its left edge at 125.
                val f = cropFrame(original.width.toFloat() / original.height, size.width, size.height)
                drawIntoCanvas { it.nativeCanvas.drawBitmap(original, null, RectF(f.left, f.top, f.left + f.fw, f.top + f.fh), Paint(Paint.FILTER_BITMAP_FLAG)) }
            } else {
                // Here the frame takes the crop's aspect, so the visible area matches the export.
                val f = cropFrame(CropTransform.aspect(edit.crop, shown.width, shown.height), size.width, size.height)
                drawIntoCanvas {
                    val nc = it.nativeCanvas
                    // `save`/`restore` limit the translate and clip to the photo, so the crop grid
                    // drawn afterwards is neither shifted nor clipped.
                    nc.save()
                    nc.translate(f.left, f.top)
                    nc.clipRect(0f, 0f, f.fw, f.fh)
                    // The colour filter on the paint carries the colour settings. The matrix
                    // applies zoom, pan and straightening.
                    nc.drawBitmap(
                        shown, CropTransform.matrix(shown.width, shown.height, f.fw, f.fh, edit.zoom, edit.panX, edit.panY, edit.straighten),
                        Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(ColorMatrix(edit.colorMatrixArray())) },
                    )
                    // Effects are drawn only when they are non-zero. They are drawn inside the
                    // clip, so they follow the frame.
                    if (edit.effVignette() > 0f || edit.effGrain() > 0f) Effects.draw(nc, f.fw, f.fh, edit.effVignette(), edit.effGrain())
                    // The watermark needs both a loaded logo and the enabled setting.
                    if (wmLogo != null && wmConfig.enabled) Watermark.draw(nc, f.fw, f.fh, wmLogo, wmConfig)
                    nc.restore()
                }
                if (cropMode) {
                    drawRect(Color.White, Offset(f.left, f.top), Size(f.fw, f.fh), style = Stroke(2.dp.toPx()))
                    // k = 1 and 2 draw the two inner lines each way, which makes the
                    // rule-of-thirds grid.
                    for (k in 1..2) {
                        drawLine(Color.White.copy(alpha = 0.5f), Offset(f.left + f.fw * k / 3f, f.top), Offset(f.left + f.fw * k / 3f, f.top + f.fh))
                        drawLine(Color.White.copy(alpha = 0.5f), Offset(f.left, f.top + f.fh * k / 3f), Offset(f.left + f.fw, f.top + f.fh * k / 3f))
                    }
                }
            }
        }
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().windowInsetsPadding(WindowInsets.systemBars).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton({ onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = Color.White) }
            Spacer(Modifier.weight(1f))
            // Undo is disabled and dimmed while the stack is empty.
            IconButton({ onUndo() }, enabled = canUndo) {
                Icon(Icons.AutoMirrored.Filled.Undo, stringResource(R.string.editor_undo), tint = if (canUndo) Color.White else Color.White.copy(alpha = 0.35f))
            }
            // Reset goes through `setEdit`, so undo can bring back the previous state.
            IconButton({ onResetAll() }) { Icon(Icons.Filled.Refresh, stringResource(R.string.editor_reset_all), tint = Color.White) }
            IconButton({ onSave() }) { Icon(Icons.Filled.Check, stringResource(R.string.editor_save_render), tint = Color.White) }
        }
    }
}

/** Corps de [LaunchShareRetouched] : partager les photos choisies, retouchées, à la taille [size]. */
internal fun launchShareRetouched(
    scope: CoroutineScope, context: Context, item: PhotoItem, fixBaseFor: (List<PhotoItem>) -> Unit, vm: GalleryViewModel,
    edits: SnapshotStateMap<Int, EditState>, sessionBase: EditState, busyMsg: MutableState<String?>, busy: MutableState<Boolean>,
    sendChosen: MutableState<List<PhotoItem>?>, showSend: MutableState<Boolean>, pendingShare: MutableState<List<File>?>, size: SendSize,
): Any = scope.launch {
    // The selection object is built and invoked at once inside the coroutine.
    SendRetouchedSelection(
        context, item, fixBaseFor, vm, edits, sessionBase, size,
        busyMsg, busy, sendChosen,
        showSend, pendingShare,
    )()
}

/** Corps de [LaunchCreateLink] : fermer la feuille d'envoi et créer le lien client des photos choisies. */
internal fun launchCreateLink(
    scope: CoroutineScope, showSend: MutableState<Boolean>, context: Context, item: PhotoItem, fixBaseFor: (List<PhotoItem>) -> Unit,
    vm: GalleryViewModel, edits: SnapshotStateMap<Int, EditState>, sessionBase: EditState, busyMsg: MutableState<String?>,
    busy: MutableState<Boolean>, sendChosen: MutableState<List<PhotoItem>?>, deliveryLink: MutableState<String?>,
): Any = scope.launch {
    // The send sheet is hidden before link creation starts.
    showSend.value = false
    CreateDeliveryLinkSelection(
        context, item, fixBaseFor, vm, edits, sessionBase,
        busyMsg, busy, sendChosen,
        deliveryLink,
    )()
}

/** Corps de [LaunchShareReturned] : partager le fichier revenu de l'autre éditeur (filigrane compris). */
internal fun launchShareReturned(
    scope: CoroutineScope, vm: GalleryViewModel, file: File, context: Context,
    busy: MutableState<Boolean>, returnedFile: MutableState<File?>, pendingShare: MutableState<List<File>?>,
): Any = scope.launch {
    // This builds the external-share step for the returned file and runs it in the coroutine.
    PrepareExternalShare(
        vm, file, context, busy, returnedFile,
        pendingShare,
    )()
}
