/*
 * Freezes the arguments of a looksTabContent call so that it can run later as a Function2, whose
 * two inputs are the Composer and an Int.
 */
package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.LookCategory

/**
 * Holds the same captured values as EditorTabContent except the tab, in the same order.
 */
class LooksTabContent(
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
    override operator fun invoke(p1: Any, p2: Any): Any {
        // changed, changed1 and defaults are passed through unchanged ahead of the Composer and
        // Int, so each must keep its slot. A wrongly typed p1 or p2 throws ClassCastException.
        return looksTabContent(state, category, bitmap, inkColor, hairlineColor, onInkColor, cloudColor, inkSoftColor, onEdit, onCategory, isRaw, enabled, changed, changed1, defaults, p1 as Composer, p2 as Int)
    }
}
