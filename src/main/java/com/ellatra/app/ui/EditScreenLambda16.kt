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
class EditScreenLambda16(
    val scope: BoxScope,
    val bitmap: Bitmap,
    val preview: Bitmap,
    val state: EditState,
    val onStateChange: Function0<*>,
    val context: Boolean,
    val watermark: Bitmap?,
    val config: WatermarkConfig,
    val onWatermarkConfigChange: Function0<*>,
    val text: Function0<*>,
    val brush: Function0<*>,
    val onValue: Function1<*, *>,
    val onConfirm: Function0<*>,
    val onCancel: Boolean,
    val background: Boolean,
    val noise: Int,
    val sharpen: Int,
    val highlights: Int,
) : Function2<Any, Any, Any> {
    /**
     * noise, sharpen and highlights pass through as plain Ints. A p1 that is not a Composer, or a
     * p2 that is not an Int, throws ClassCastException.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editScreenLambda16(scope, bitmap, preview, state, onStateChange, context, watermark, config, onWatermarkConfigChange, text, brush, onValue, onConfirm, onCancel, background, noise, sharpen, highlights, p1 as Composer, p2 as Int)
    }
}
