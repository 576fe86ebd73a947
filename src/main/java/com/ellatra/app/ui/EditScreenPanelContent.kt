/*
 * Builds the body of the photo editor's bottom panel: a pill-shaped handle that hides the panel,
 * then the EditorPanel wired to state holders passed in by the caller. Slider activity flows
 * through LocalEditorHud into hudSliderState, and whenever that holds a pair the whole column is
 * drawn fully transparent. Tab, category and dialog flags are MutableStates owned by the caller;
 * this code only reads them or sets them from the panel's callbacks.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ellatra.app.R
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.LookCategory
import com.ellatra.app.gallery.PhotoItem

/**
 * Must be called inside an AnimatedVisibility content block because it extends
 * AnimatedVisibilityScope. All state is hoisted: visibility, HUD, tab, category, busy and dialog
 * flags live in the caller's MutableStates, so writes here show up wherever else those states are
 * read.
 */
@Composable
internal fun AnimatedVisibilityScope.EditScreenPanelContent(
    hudSliderState: MutableState<Pair<String, String>?>,
    panelVisibleState: MutableState<Boolean>,
    edit: EditState, isRaw: Boolean, rawNoLook90: Bitmap?, rawShown90: Bitmap?, edited: Bitmap,
    batch: Boolean, setEdit: (EditState) -> Unit, onExternal: () -> Unit, onImportEdited: () -> Unit,
    onSend: () -> Unit, onUndo: () -> Unit, canUndo: Boolean, onSync: () -> Unit,
    nav: List<PhotoItem>, tabState: MutableState<ETab>, categoryState: MutableState<LookCategory>,
    busyState: MutableState<Boolean>, showSaveRenduState: MutableState<Boolean>, showRendusState: MutableState<Boolean>,
) {
    // The panel fades out while a slider value is shown in the HUD
    Column(
        modifier = Modifier.graphicsLayer { alpha = if (hudSliderState.value != null) 0f else 1f },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Pull handle: chevron hides the whole panel ─────────────
        Box(
            modifier = Modifier
                .padding(bottom = 4.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.9f))
                .clickable { panelVisibleState.value = false }
                .padding(horizontal = 18.dp, vertical = 2.dp),
        ) {
            // The string resource gives the chevron its accessibility label, since the clickable
            // Box itself has no text.
            Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.editor_hide_settings), Modifier.size(20.dp), tint = Color.Black)
        }
        // Sliders report their name and value to the HUD; a null name clears it
        CompositionLocalProvider(LocalEditorHud provides { name, value -> hudSliderState.value = name?.let { it to value }
            },
        ) {
            // Keyed on setEdit so the lambda stays the same across recompositions unless setEdit
            // changes. Reset replaces the whole edit with a default EditState().
            val reset = remember(setEdit) { { setEdit(EditState()) } }
            // For RAW, the bitmap without the look wins, then rawShown90, then edited. For
            // example, isRaw true with rawNoLook90 null picks rawShown90. Non-RAW always uses
            // edited.
            val rawBitmap = if (isRaw) rawNoLook90 ?: rawShown90 ?: edited else edited
            // Save and renders actions only raise the caller's dialog flags. saveCount is the size
            // of nav.
            EditorPanel(
                modal = true, edit = edit, tab = tabState.value,
                category = categoryState.value, bitmap = rawBitmap, isRaw = isRaw, batch = batch,
                busy = busyState.value, onEdit = setEdit, onTab = { tabState.value = it }, onCategory = { categoryState.value = it },
                onExternal = onExternal, onImportEdited = onImportEdited, onSend = onSend,
                onReset = reset,
                onUndo = onUndo,
                canUndo = canUndo,
                onSaveRendu = { showSaveRenduState.value = true },
                onRendus = { showRendusState.value = true },
                onSync = onSync,
                saveCount = nav.size,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
