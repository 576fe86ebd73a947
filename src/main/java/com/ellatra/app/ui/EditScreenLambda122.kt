package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.edit.EditState

/**
 * Twenty-nine captured values are handed on in declaration order, which must match
 * editScreenLambda122's parameters. Runs of same-typed fields, like three Function0 callbacks,
 * would compile even if swapped.
 */
class EditScreenLambda122(
    val bitmap: Bitmap,
    val preview: Bitmap,
    val state: EditState,
    val title: String,
    val min: Boolean,
    val max: Float,
    val steps: Boolean,
    val value: Function1<*, *>,
    val onClick: Function0<*>,
    val modifier: Modifier,
    val selected: Boolean,
    val icon: Boolean,
    val contentDescription: Function0<*>,
    val watermark: Bitmap?,
    val config: WatermarkConfig,
    val onBack: Function0<*>,
    val onCancel: Function0<*>,
    val onSave: Function0<*>,
    val onCameraClick: Function1<*, *>,
    val onRetouch: Function0<*>,
    val onSaveAndClose: Boolean,
    val onWatermark: Boolean,
    val enabled: Boolean,
    val position: Float,
    val opacity: String,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : Function2<Any, Any, Any> {
    /**
     * Only p1 and p2 vary per call; they are cast to Composer and Int and appended last.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editScreenLambda122(bitmap, preview, state, title, min, max, steps, value, onClick, modifier, selected, icon, contentDescription, watermark, config, onBack, onCancel, onSave, onCameraClick, onRetouch, onSaveAndClose, onWatermark, enabled, position, opacity, changed, changed1, changed2, defaults, p1 as Composer, p2 as Int)
    }
}
