package com.ellatra.app.ui

import androidx.compose.runtime.Composer

/**
 * Seven Function0 callbacks sit side by side. Swapping two would compile but hand each action the
 * other's handler.
 */
class EditorActionRow(
    val enabled: Boolean,
    val bgColor: Long,
    val textColor: Long,
    val borderColor: Long,
    val disabledColor: Long,
    val canUndo: Boolean,
    val batch: Boolean,
    val isRaw: Boolean,
    val onUndo: Function0<*>,
    val onReset: Function0<*>,
    val onSaveRendu: Function0<*>,
    val onRendus: Function0<*>,
    val onSync: Function0<*>,
    val onExternal: Function0<*>,
    val onImportEdited: Function0<*>,
    val changed: Int,
    val changed1: Int,
) : Function2<Any, Any, Any> {
    /**
     * p1 and p2 must be a Composer and an Int, or the casts throw ClassCastException.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editorActionRow(enabled, bgColor, textColor, borderColor, disabledColor, canUndo, batch, isRaw, onUndo, onReset, onSaveRendu, onRendus, onSync, onExternal, onImportEdited, changed, changed1, p1 as Composer, p2 as Int)
    }
}
