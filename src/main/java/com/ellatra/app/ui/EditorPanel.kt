/*
 * Builds the editor's settings panel in Compose: a row of tab buttons, the chosen tab's sliders,
 * looks or crop controls, a row of actions and a send button. Each piece is written as a plain
 * function that takes the composer last. It is reached by building a callable object with its
 * values and invoking it with currentComposer and 0, and runWithComposer then runs the body's
 * composable lambda with that composer. Every edit leaves as a new EditState, copied from the
 * current one with one field changed and passed to onEdit. While sliders move they report their
 * label and formatted value through LocalEditorHud, and they clear it on release.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import com.ellatra.app.R
import com.ellatra.app.edit.CropAspect
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.Look
import com.ellatra.app.edit.LookCategory
import com.ellatra.app.edit.Looks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

// ═══════════════════════════════════════════════════════════════════════════
//  Panneau de l'éditeur : onglets, curseurs, looks, cadrage, actions
// ═══════════════════════════════════════════════════════════════════════════

/** Un curseur y annonce son nom et sa valeur au HUD ; un nom null efface le HUD. */
internal val LocalEditorHud = compositionLocalOf<(String?, String) -> Unit> { { _, _ -> } }

/**
 * Panneau de réglages de l'éditeur. Dessiné par [editorPanelSheet], le corps que
 * [EditorPanelSheet] reçoit avec son composer.
 */
@Composable
internal fun EditorPanel(
    modal: Boolean, edit: EditState, tab: ETab, category: LookCategory, bitmap: Bitmap,
    isRaw: Boolean, batch: Boolean, busy: Boolean,
    onEdit: (EditState) -> Unit, onTab: (ETab) -> Unit, onCategory: (LookCategory) -> Unit,
    onExternal: () -> Unit, onImportEdited: () -> Unit, onSend: () -> Unit, onReset: () -> Unit,
    onUndo: () -> Unit, canUndo: Boolean, onSaveRendu: () -> Unit, onRendus: () -> Unit, onSync: () -> Unit,
    saveCount: Int, modifier: Modifier = Modifier, expanded: Boolean = true,
) {
    // All values are passed by position, so their order must match EditorPanelSheet's constructor.
    // The four zeros fill its trailing Int slots, and the whole panel composes inside the caller's
    // current composer.
    EditorPanelSheet(
        modal, edit, tab, category, bitmap, isRaw, batch, busy, onEdit, onTab, onCategory,
        onExternal, onImportEdited, onSend, onReset, onUndo, canUndo, onSaveRendu, onRendus, onSync,
        saveCount, modifier, expanded, 0, 0, 0, 0,
    ).invoke(currentComposer, 0)
}

// Un contenu composable lancé avec le composer qu'une lambda de recomposition reçoit.
@Suppress("UNCHECKED_CAST")
internal fun runWithComposer(composer: Composer, changed: Int, content: @Composable () -> Unit): Any {
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
    // Unit is returned so that each body function, declared to return Any, can end with this call.
    // The cast above throws ClassCastException unless content is also a function of Composer and
    // Int, and changed becomes that second argument.
    return Unit
}

/**
 * The Long is read back as the packed unsigned color value, so c.bits().color() gives back the
 * same Color c; panel colors travel through the callable objects' Long fields this way.
 */
internal fun Long.color(): Color = Color(toULong())
/**
 * toLong keeps all 64 bits, so a color can produce a negative Long, and that is expected here.
 */
internal fun Color.bits(): Long = value.toLong()

// Valeur affichée d'un curseur : degrés au-delà de ±1, sinon en centièmes (signés si la plage l'est).
internal fun sliderText(v: Float, range: ClosedFloatingPointRange<Float>): String = when {
    // A range ending above 1 is tried first, so -45..45 shows signed degrees with one decimal:
    // 12.34 gives "+12.3°".
    range.endInclusive > 1f -> "%+.1f°".format(v)
    // For a signed range such as -1..1, -0.256 becomes roundToInt(-25.6) = -26, giving "-26", and
    // 0 gives "+0". An unsigned range such as 0..1 falls to the last branch, where 0.5 gives "50".
    range.start < 0f -> "%+d".format((v * 100).roundToInt())
    else -> "${(v * 100).roundToInt()}"
}

/** Corps de [EditorPanelSheet] : le panneau (onglets, contenu de l'onglet, actions, envoi). */
internal fun editorPanelSheet(
    modal: Boolean, edit: EditState, tab: ETab, category: LookCategory, bitmap: Bitmap,
    isRaw: Boolean, batch: Boolean, busy: Boolean,
    onEdit: (EditState) -> Unit, onTab: (ETab) -> Unit, onCategory: (LookCategory) -> Unit,
    onExternal: () -> Unit, onImportEdited: () -> Unit, onSend: () -> Unit, onReset: () -> Unit,
    onUndo: () -> Unit, canUndo: Boolean, onSaveRendu: () -> Unit, onRendus: () -> Unit, onSync: () -> Unit,
    saveCount: Int, modifier: Modifier, expanded: Boolean,
    changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int,
): Any = runWithComposer(composer, force) {
    // Feuille opaque quand le panneau est modal, translucide sinon
    Column(
        modifier
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(if (modal) paper else paper.copy(alpha = 0.85f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // The tab buttons share the full width, spaced 4 dp apart.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (t in ETab.entries) {
                // The colors map by position onto activeBg, idleBg, activeText and idleText, so
                // swapping two of them would compile silently. Passing this hands the Row's scope
                // to the button so it can take a weight.
                EditorTabButton(this, t, tab, ink.bits(), cloud.bits(), onInk.bits(), inkSoft.bits(), !busy, onTab, 0)
                    .invoke(currentComposer, 0)
            }
        }
        // When expanded is false, only the tab content is hidden; the tabs, actions and send
        // button stay.
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            // The five Longs map by position onto inkColor, hairlineColor, onInkColor, cloudColor
            // and inkSoftColor.
            EditorTabContent(
                tab, edit, category, bitmap, ink.bits(), hairline.bits(), onInk.bits(), cloud.bits(), inkSoft.bits(),
                onEdit, onCategory, isRaw, !busy, 0, 0, 0,
            ).invoke(currentComposer, 0)
        }
        Spacer(Modifier.height(10.dp))
        // The colors fill enabled, bgColor (cloud), textColor (ink), borderColor (hairline) and
        // disabledColor (inkSoft), in that order.
        EditorActionRow(
            !busy, cloud.bits(), ink.bits(), hairline.bits(), inkSoft.bits(), canUndo, batch, isRaw,
            onUndo, onReset, onSaveRendu, onRendus, onSync, onExternal, onImportEdited, 0, 0,
        ).invoke(currentComposer, 0)
        Spacer(Modifier.height(10.dp))
        // Envoi retouché ; saveCount = photos du lot parmi lesquelles choisir
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp)).background(ink)
                .clickable(enabled = !busy) { onSend() }.padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // saveCount is the format argument of editor_send_n.
            Text(stringResource(R.string.editor_send_n, saveCount), color = onInk, fontSize = 14.sp)
        }
    }
}

/** Corps de [EditorTabButton] : un bouton d'onglet, étiré dans sa rangée. */
internal fun editorTabButton(
    scope: RowScope, tab: ETab, selectedTab: ETab, activeBg: Long, idleBg: Long, activeText: Long, idleText: Long,
    enabled: Boolean, onSelect: (ETab) -> Unit, changed: Int, composer: Composer, force: Int,
): Any = runWithComposer(composer, force) {
    // A tab is drawn as active only when it equals the currently selected tab.
    val sel = tab == selectedTab
    // weight is a RowScope extension, so it has to be called inside the captured scope; since
    // every button gets weight 1, n tabs each take 1/n of the row.
    with(scope) {
        Box(
            Modifier.weight(1f).clip(RoundedCornerShape(999.dp))
                .background(if (sel) activeBg.color() else idleBg.color())
                .clickable(enabled = enabled) { onSelect(tab) }
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps a long label from making its button taller than the others.
            Text(stringResource(tab.labelRes), color = if (sel) activeText.color() else idleText.color(), fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** Corps de [EditorTabContent] : le contenu de l'onglet choisi. */
internal fun editorTabContent(
    tab: ETab, state: EditState, category: LookCategory, bitmap: Bitmap,
    inkColor: Long, hairlineColor: Long, onInkColor: Long, cloudColor: Long, inkSoftColor: Long,
    onEdit: (EditState) -> Unit, onCategory: (LookCategory) -> Unit, isRaw: Boolean, enabled: Boolean,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
): Any = runWithComposer(composer, force) {
    // The helper maps each raw slider value x through to(x) into a full EditState and passes it to
    // onEdit. Neutral is 0f, so the value text shows whenever a setting is not zero. The active
    // track and the thumb both use inkColor.
    @Composable
    fun slider(res: Int, v: Float, range: ClosedFloatingPointRange<Float>, to: (Float) -> EditState) =
        EditorSlider(inkColor, hairlineColor, inkColor, stringResource(res), v, range, Modifier.fillMaxWidth(), 0f, enabled, { x: Float -> onEdit(to(x)) }, 0, 0)
            .invoke(currentComposer, 0)
    // pm is the signed range, shown as signed hundredths; p is the unsigned range, shown as plain
    // hundredths.
    val pm = -1f..1f
    val p = 0f..1f
    // Hauteur bornée : l'image reste visible au-dessus du panneau
    Column(Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
        // Each branch draws only the controls of the selected tab.
        when (tab) {
            // The looks tab is its own callable body and gets the same colors in the same
            // positional order.
            ETab.FILTRES -> LooksTabContent(state, category, bitmap, inkColor, hairlineColor, onInkColor, cloudColor, inkSoftColor, onEdit, onCategory, isRaw, enabled, 0, 0, 0)
                .invoke(currentComposer, 0)
            ETab.LUMIERE -> {
                // Each lambda copies the state this composition received and replaces one field,
                // so a drag on one slider leaves the others' values unchanged.
                slider(R.string.sl_exposure, state.exposure, pm) { state.copy(exposure = it) }
                slider(R.string.sl_contrast, state.contrast, pm) { state.copy(contrast = it) }
                slider(R.string.sl_highlights, state.highlights, pm) { state.copy(highlights = it) }
                slider(R.string.sl_shadows, state.shadows, pm) { state.copy(shadows = it) }
                slider(R.string.sl_whites, state.whites, pm) { state.copy(whites = it) }
                slider(R.string.sl_blacks, state.blacks, pm) { state.copy(blacks = it) }
            }
            ETab.COULEUR -> {
                slider(R.string.sl_temperature, state.temperature, pm) { state.copy(temperature = it) }
                slider(R.string.sl_tint, state.tint, pm) { state.copy(tint = it) }
                slider(R.string.sl_saturation, state.saturation, pm) { state.copy(saturation = it) }
                slider(R.string.sl_vibrance, state.vibrance, pm) { state.copy(vibrance = it) }
            }
            ETab.EFFETS -> {
                // Vignette, grain and matte run from 0 to 1, so 0.35 displays as "35".
                slider(R.string.sl_vignette, state.vignette, p) { state.copy(vignette = it) }
                slider(R.string.sl_grain, state.grain, p) { state.copy(grain = it) }
                slider(R.string.sl_matte, state.matte, p) { state.copy(matte = it) }
                // Clarity is the only effects slider with a signed range, so it displays as "+20"
                // or "-20".
                slider(R.string.sl_clarity, state.clarity, pm) { state.copy(clarity = it) }
            }
            ETab.CADRAGE -> {
                Text(stringResource(R.string.editor_crop_label), color = inkSoftColor.color(), fontSize = 12.sp)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is one chip per CropAspect. LIBRE uses a translated string, and the
                    // other aspects show their own label.
                    for (a in CropAspect.entries) {
                        // The chip matching state.crop is drawn with inverted colors.
                        val sel = state.crop == a
                        Text(
                            if (a == CropAspect.LIBRE) stringResource(R.string.crop_free) else a.label,
                            color = if (sel) onInkColor.color() else inkColor.color(), fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(if (sel) inkColor.color() else cloudColor.color())
                                .clickable(enabled = enabled) { onEdit(state.copy(crop = a)) }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.editor_rotation), color = inkSoftColor.color(), fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Each button adds its step and wraps the result into 0..359: from 0, left
                    // gives (0-90+360)%360 = 270, and from 270, right gives (270+90+360)%360 = 0.
                    // Adding 360 keeps the sum non-negative for any rotation from -270 up.
                    for ((res, d) in listOf(R.string.editor_left to -90, R.string.editor_right to 90)) {
                        Text(
                            stringResource(res), color = inkColor.color(), fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(cloudColor.color())
                                .clickable(enabled = enabled) { onEdit(state.copy(rotation = (state.rotation + d + 360) % 360)) }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
                // This range ends above 1, so the value shows in degrees, such as "-3.5°", and it
                // is hidden at 0.
                slider(R.string.editor_straighten, state.straighten, -45f..45f) { state.copy(straighten = it) }
            }
        }
    }
}

// Libellés traduits des catégories de looks ; les autres gardent leur nom.
private val lookCategoryRes = mapOf(
    "Mariage" to R.string.lut_cat_wedding, "Défilé" to R.string.lut_cat_runway, "Luxe" to R.string.lut_cat_luxury,
    "Cinéma" to R.string.lut_cat_cinema, "Photographes" to R.string.lut_cat_photographers, "Noir & blanc" to R.string.lut_cat_bw,
)

/**
 * Corps de [LooksTabContent] : l'onglet des looks — catégories, vignettes (LUT du flash via
 * [flashThumb], couleurs du look en filtre), « Aucun » et l'intensité.
 */
internal fun looksTabContent(
    state: EditState, category: LookCategory, bitmap: Bitmap,
    inkColor: Long, hairlineColor: Long, onInkColor: Long, cloudColor: Long, inkSoftColor: Long,
    onEdit: (EditState) -> Unit, onCategory: (LookCategory) -> Unit, isRaw: Boolean, enabled: Boolean,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
): Any = runWithComposer(composer, force) {
    // A category chip shows its translated name when its label is a key in lookCategoryRes, and
    // its raw label otherwise.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(Looks.categories) { cat ->
            val sel = cat == category
            Text(
                lookCategoryRes[cat.label]?.let { stringResource(it) } ?: cat.label,
                color = if (sel) onInkColor.color() else inkColor.color(), fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(if (sel) inkColor.color() else cloudColor.color())
                    .clickable { onCategory(cat) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    // Vignettes calculées hors du fil principal, à l'intensité courante
    val thumbs by produceState(emptyMap<Look, Bitmap>(), bitmap, category, state.filterIntensity) {
        // produceState restarts this work whenever the bitmap, the category or the intensity
        // changes, and it runs flashThumb for each look on Dispatchers.Default. Other fields of
        // state are not keys, so the thumbnails keep the state that was captured when a key last
        // changed.
        value = withContext(Dispatchers.Default) { category.looks.associateWith { flashThumb(bitmap, it, state) } }
    }
    // The cell previews a look by drawing a thumbnail through a color matrix; a click still sends
    // the full current state with this cell's look.
    @Composable
    fun cell(label: String, selected: Boolean, thumb: Bitmap, look: Look?) {
        // Bitmap RAW déjà développé avec les curseurs : seules les couleurs du look s'y ajoutent
        val m = if (isRaw) EditState(look = look, filterIntensity = state.filterIntensity) else state.copy(look = look)
        Column(
            Modifier.width(64.dp).clickable(enabled = enabled) { onEdit(state.copy(look = look)) },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The matrix comes from m.colorMatrixArray(). For a non-RAW photo, m is the whole
            // current state with this cell's look. For a RAW photo, m carries only the look and
            // the intensity.
            Image(
                thumb.asImageBitmap(), label, contentScale = ContentScale.Crop,
                colorFilter = ColorFilter.colorMatrix(ColorMatrix(m.colorMatrixArray())),
                modifier = Modifier.size(60.dp).clip(RoundedCornerShape(10.dp))
                    .border(if (selected) 2.dp else 0.dp, if (selected) inkColor.color() else Color.Transparent, RoundedCornerShape(10.dp)),
            )
            // The label of the selected cell uses inkColor and the others use inkSoftColor.
            Text(label, color = if (selected) inkColor.color() else inkSoftColor.color(), fontSize = 10.sp, maxLines = 1)
        }
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The "none" cell previews the source bitmap with look null and is selected when
        // state.look is null.
        item { cell(stringResource(R.string.editor_none), state.look == null, bitmap, null) }
        // A look that is not yet in thumbs falls back to the source bitmap, for example while a
        // new category is still being computed.
        items(category.looks) { look -> cell(look.name, state.look == look, thumbs[look] ?: bitmap, look) }
    }
    // The description and the intensity slider appear only while a look is set.
    state.look?.let { look ->
        Spacer(Modifier.height(6.dp))
        Text(look.descriptor, color = inkSoftColor.color(), fontSize = 11.sp)
        // Neutral is 1f here, so the value is hidden at full intensity; 0.8 shows "80" because
        // 0..1 is unsigned.
        EditorSlider(inkColor, hairlineColor, inkColor, stringResource(R.string.sl_intensity), state.filterIntensity, 0f..1f, Modifier.fillMaxWidth(), 1f, enabled,
            { x: Float -> onEdit(state.copy(filterIntensity = x)) }, 0, 0).invoke(currentComposer, 0)
    }
}

/**
 * Corps de [EditorSlider] : un curseur avec son libellé ; sa valeur s'affiche quand elle
 * quitte [neutral] ou pendant le geste, et part au HUD par [SliderValueChange].
 */
internal fun editorSlider(
    active: Long, inactive: Long, thumb: Long, label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    modifier: Modifier, neutral: Float, enabled: Boolean, onValueChange: (Float) -> Unit,
    changed: Int, defaults: Int, composer: Composer, force: Int,
): Any = runWithComposer(composer, force) {
    // The HUD callback comes from the composition local, and its default ignores every call.
    val hud = LocalEditorHud.current
    // The dragging flag is remembered per slider, so it survives recomposition between steps of a
    // gesture.
    val dragging = remember { mutableStateOf(false) }
    // A new step handler is built on each composition, so it always holds the current callbacks
    // and range.
    val slide = SliderValueChange(onValueChange, hud, label, range, dragging)
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
            Text(label, color = ink, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // During a drag the value shows even at neutral, for example while sliding through 0.
            if (dragging.value || value != neutral) Text(sliderText(value, range), color = inkSoft, fontSize = 12.sp)
        }
        // onValueChangeFinished clears dragging and sends a null name, which removes the slider
        // from the HUD.
        Slider(
            value = value, onValueChange = { slide(it) }, enabled = enabled, valueRange = range,
            onValueChangeFinished = { dragging.value = false; hud(null, "") },
            colors = SliderDefaults.colors(thumbColor = thumb.color(), activeTrackColor = active.color(), inactiveTrackColor = inactive.color()),
        )
    }
}

/** Corps de [SliderValueChange] : un pas de curseur, passé à l'édition et annoncé au HUD. */
internal fun sliderValueChange(
    onChange: (Float) -> Unit, hud: (String?, String) -> Unit, label: String,
    range: ClosedFloatingPointRange<Float>, dragging: MutableState<Boolean>, value: Float,
): Any {
    // dragging is set before the edit is sent, so the recomposition caused by onChange already
    // shows the value text.
    dragging.value = true
    onChange(value)
    // The HUD gets the same text the slider row displays, for example "+0.5°" or "-26".
    hud(label, sliderText(value, range))
    return Unit
}

/**
 * Corps de [EditorActionRow] : la rangée d'actions du panneau — annuler, réinitialiser,
 * enregistrer ce rendu, mes rendus, appliquer au lot (s'il y a un lot), autre éditeur et import
 * de la photo retouchée.
 */
internal fun editorActionRow(
    enabled: Boolean, bgColor: Long, textColor: Long, borderColor: Long, disabledColor: Long,
    canUndo: Boolean, batch: Boolean, isRaw: Boolean,
    onUndo: () -> Unit, onReset: () -> Unit, onSaveRendu: () -> Unit, onRendus: () -> Unit,
    onSync: () -> Unit, onExternal: () -> Unit, onImportEdited: () -> Unit,
    changed: Int, changed1: Int, composer: Composer, force: Int,
): Any = runWithComposer(composer, force) {
    // A disabled action keeps its background and border but switches to disabledColor and stops
    // taking clicks.
    @Composable
    fun action(res: Int, on: Boolean, onClick: () -> Unit) = Text(
        stringResource(res), color = if (on) textColor.color() else disabledColor.color(), fontSize = 12.sp, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(bgColor.color())
            .border(1.dp, borderColor.color(), RoundedCornerShape(999.dp))
            .clickable(enabled = on) { onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Undo needs both the panel to be enabled and canUndo, so it is greyed out when there is
        // nothing to undo.
        action(R.string.editor_undo, enabled && canUndo, onUndo)
        action(R.string.editor_reset, enabled, onReset)
        action(R.string.editor_save_current_look, enabled, onSaveRendu)
        action(R.string.editor_my_looks, enabled, onRendus)
        // Without a batch, the sync action is left out entirely rather than greyed out.
        if (batch) action(R.string.editor_sync_batch, enabled, onSync)
        // Un RAW part vers l'autre éditeur en JPEG développé
        action(if (isRaw) R.string.editor_send_to_editor else R.string.editor_open_in, enabled, onExternal)
        // Like the others, import is available whenever the panel is enabled.
        action(R.string.editor_import_edit, enabled, onImportEdited)
    }
}
