package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.LookCategory

/**
 * Carries every captured value to editScreenLambda101. Several neighbours share a type, such as
 * five Longs and two Function1s, so a reordering would still compile.
 */
class EditScreenLambda101(
    val tab: ETab,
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
     * p1 must be a Composer and p2 an Int. Otherwise the casts throw ClassCastException before the
     * call.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editScreenLambda101(tab, state, category, bitmap, brightness, contrast, saturation, vibrance, warmth, onLayout, onGrain, dirty, enabled, changed, changed1, defaults, p1 as Composer, p2 as Int)
    }
}
