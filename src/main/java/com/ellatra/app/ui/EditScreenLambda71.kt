package com.ellatra.app.ui

import androidx.compose.runtime.Composer

/**
 * Seven Function0 callbacks sit side by side. Swapping two would compile but hand each action the
 * other's handler.
 */
class EditScreenLambda71(
    val enabled: Boolean,
    val rotation: Long,
    val rotationCounter: Long,
    val scale: Long,
    val translationX: Long,
    val onRotate: Boolean,
    val tab: Boolean,
    val selected: Boolean,
    val onPixelate: Function0<*>,
    val onCrop: Function0<*>,
    val onFlip: Function0<*>,
    val onResize: Function0<*>,
    val onToggleComparison: Function0<*>,
    val onTiltChange: Function0<*>,
    val onPerspective: Function0<*>,
    val changed: Int,
    val changed1: Int,
) : Function2<Any, Any, Any> {
    /**
     * p1 and p2 must be a Composer and an Int, or the casts throw ClassCastException.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editScreenLambda71(enabled, rotation, rotationCounter, scale, translationX, onRotate, tab, selected, onPixelate, onCrop, onFlip, onResize, onToggleComparison, onTiltChange, onPerspective, changed, changed1, p1 as Composer, p2 as Int)
    }
}
