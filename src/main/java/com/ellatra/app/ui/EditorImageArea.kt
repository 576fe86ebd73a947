package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.edit.EditState

/**
 * The captured BoxScope receiver is forwarded with the edit values, so every invocation uses that
 * same scope.
 */
class EditorImageArea(
    val scope: BoxScope,
    val original: Bitmap,
    val shown: Bitmap,
    val edit: EditState,
    val onTap: () -> Unit,
    val comparing: Boolean,
    val wmLogo: Bitmap?,
    val wmConfig: WatermarkConfig,
    val onBack: () -> Unit,
    val onUndo: () -> Unit,
    val onSave: () -> Unit,
    val onEdit: (EditState) -> Unit,
    val onResetAll: () -> Unit,
    val cropMode: Boolean,
    val canUndo: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Any, Any, Any> {
    /**
     * changed, changed1 and defaults pass through as plain Ints. A p1 that is not a Composer, or a
     * p2 that is not an Int, throws ClassCastException.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editorImageArea(scope, original, shown, edit, onTap, comparing, wmLogo, wmConfig, onBack, onUndo, onSave, onEdit, onResetAll, cropMode, canUndo, changed, changed1, defaults, p1 as Composer, p2 as Int)
    }
}
