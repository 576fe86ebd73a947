package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.LookCategory

/**
 * Holds the same captured values as EditScreenLambda101 except the tab, in the same order.
 */
class EditScreenLambda44(
    val state: EditState,
    val category: LookCategory,
    val bitmap: Bitmap,
    val brightness: Long,
    val contrast: Long,
    val saturation: Long,
    val vibrance: Long,
    val warmth: Long,
    val onLayout: Function1<*, *>,
    val onGrain: Function1<*, *>,
    val dirty: Boolean,
    val enabled: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Any, Any, Any> {
    /**
     * p1 and p2 are cast to Composer and Int and placed after the captured values; other types
     * throw.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editScreenLambda44(state, category, bitmap, brightness, contrast, saturation, vibrance, warmth, onLayout, onGrain, dirty, enabled, changed, changed1, defaults, p1 as Composer, p2 as Int)
    }
}
