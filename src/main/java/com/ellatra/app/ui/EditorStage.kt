/*
 * Packages the editor stage's bitmaps, edit state, HUD texts, flags and callbacks into an object
 * that, when invoked with a Composer and an Int, calls editorStage and returns whatever it
 * returns.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.edit.EditState

/**
 * Twenty-nine captured values are handed on in declaration order, which must match
 * editorStage's parameters. Runs of same-typed fields, like three Function0 callbacks,
 * would compile even if swapped.
 */
class EditorStage(
    val original: Bitmap,
    val shown: Bitmap,
    val edit: EditState,
    val hudName: String,
    val comparing: Boolean,
    val rawProgress: Float,
    val rawLoading: Boolean,
    val onComparing: (Boolean) -> Unit,
    val onTap: () -> Unit,
    val modifier: Modifier,
    val showHint: Boolean,
    val jpegFallback: Boolean,
    val onJpegInfo: () -> Unit,
    val wmLogo: Bitmap?,
    val wmConfig: WatermarkConfig,
    val onBack: () -> Unit,
    val onUndo: () -> Unit,
    val onSave: () -> Unit,
    val onEdit: (EditState) -> Unit,
    val onResetAll: () -> Unit,
    val cropMode: Boolean,
    val canUndo: Boolean,
    val rendering: Boolean,
    val bottomInset: Float,
    val hudValue: String,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : Function2<Any, Any, Any> {
    /**
     * p1 is cast to Composer and p2 to Int, so any other argument types throw ClassCastException
     * before editorStage runs.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        // changed, changed1, changed2 and defaults go through unchanged as plain Ints after
        // hudValue, ahead of the Composer and the trailing Int from p2.
        return editorStage(original, shown, edit, hudName, comparing, rawProgress, rawLoading, onComparing, onTap, modifier, showHint, jpegFallback, onJpegInfo, wmLogo, wmConfig, onBack, onUndo, onSave, onEdit, onResetAll, cropMode, canUndo, rendering, bottomInset, hudValue, changed, changed1, changed2, defaults, p1 as Composer, p2 as Int)
    }
}
