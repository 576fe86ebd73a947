/*
 * Holds seventeen values for an editor action row and, when invoked with a Composer and an Int,
 * hands them all to editorActionRow and returns its result.
 */
package com.ellatra.app.ui

import androidx.compose.runtime.Composer

class EditorActionRow(
    val enabled: Boolean,
    val bgColor: Long,
    val textColor: Long,
    val borderColor: Long,
    val disabledColor: Long,
    val canUndo: Boolean,
    val batch: Boolean,
    val isRaw: Boolean,
    val onUndo: () -> Unit,
    val onReset: () -> Unit,
    val onSaveRendu: () -> Unit,
    val onRendus: () -> Unit,
    val onSync: () -> Unit,
    val onExternal: () -> Unit,
    val onImportEdited: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Any, Any, Any> {
    override operator fun invoke(p1: Any, p2: Any): Any {
        // The four Long colours each share a type, and so do the six callbacks, so a swap still
        // compiles; the order must match editorActionRow's parameters.
        return editorActionRow(enabled, bgColor, textColor, borderColor, disabledColor, canUndo, batch, isRaw, onUndo, onReset, onSaveRendu, onRendus, onSync, onExternal, onImportEdited, changed, changed1, p1 as Composer, p2 as Int)
    }
}
