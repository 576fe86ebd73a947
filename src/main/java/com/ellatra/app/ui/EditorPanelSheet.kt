package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.LookCategory

/**
 * Twenty-seven captured values are forwarded positionally to editorPanelSheet. Long runs of
 * Function0, Boolean and Int fields mean a misordered field still compiles, so the order here must
 * track that function's parameter list.
 */
class EditorPanelSheet(
    val modal: Boolean,
    val edit: EditState,
    val tab: ETab,
    val category: LookCategory,
    val bitmap: Bitmap,
    val isRaw: Boolean,
    val batch: Boolean,
    val busy: Boolean,
    val onEdit: (EditState) -> Unit,
    val onTab: (ETab) -> Unit,
    val onCategory: (LookCategory) -> Unit,
    val onExternal: () -> Unit,
    val onImportEdited: () -> Unit,
    val onSend: () -> Unit,
    val onReset: () -> Unit,
    val onUndo: () -> Unit,
    val canUndo: Boolean,
    val onSaveRendu: () -> Unit,
    val onRendus: () -> Unit,
    val onSync: () -> Unit,
    val saveCount: Int,
    val modifier: Modifier,
    val expanded: Boolean,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : Function2<Any, Any, Any> {
    /**
     * The Composer and Int arrive per call and are cast; wrong types throw before any captured
     * value is used.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editorPanelSheet(modal, edit, tab, category, bitmap, isRaw, batch, busy, onEdit, onTab, onCategory, onExternal, onImportEdited, onSend, onReset, onUndo, canUndo, onSaveRendu, onRendus, onSync, saveCount, modifier, expanded, changed, changed1, changed2, defaults, p1 as Composer, p2 as Int)
    }
}
