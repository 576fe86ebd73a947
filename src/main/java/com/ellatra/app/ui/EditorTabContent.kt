package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.LookCategory

/**
 * Carries every captured value to editorTabContent. Several neighbours share a type, such as
 * five Longs, so a reordering would still compile.
 */
class EditorTabContent(
    val tab: ETab,
    val state: EditState,
    val category: LookCategory,
    val bitmap: Bitmap,
    val inkColor: Long,
    val hairlineColor: Long,
    val onInkColor: Long,
    val cloudColor: Long,
    val inkSoftColor: Long,
    val onEdit: (EditState) -> Unit,
    val onCategory: (LookCategory) -> Unit,
    val isRaw: Boolean,
    val enabled: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Any, Any, Any> {
    /**
     * p1 must be a Composer and p2 an Int. Otherwise the casts throw ClassCastException before the
     * call.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editorTabContent(tab, state, category, bitmap, inkColor, hairlineColor, onInkColor, cloudColor, inkSoftColor, onEdit, onCategory, isRaw, enabled, changed, changed1, defaults, p1 as Composer, p2 as Int)
    }
}
