package com.ellatra.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.LookCategory

/**
 * Twenty-seven captured values are forwarded positionally to editScreenLambda8. Long runs of
 * Function0, Boolean and Int fields mean a misordered field still compiles, so the order here must
 * track that function's parameter list.
 */
class EditScreenLambda8(
    val layoutPath: Boolean,
    val state: EditState,
    val tab: ETab,
    val colorTool: LookCategory,
    val hasNonAiEdit: Bitmap,
    val context: Boolean,
    val watermark: Boolean,
    val config: Boolean,
    val onReplicate: Function1<*, *>,
    val onItemSelect: Function1<*, *>,
    val onValueChange: Function1<*, *>,
    val onOpen: Function0<*>,
    val onClose: Function0<*>,
    val onLayoutPathChange: Function0<*>,
    val onMotion: Function0<*>,
    val onLookCategoryChange: Function0<*>,
    val onColorToolChange: Boolean,
    val onAiToolsVisibleChange: Function0<*>,
    val onAiPanelChange: Function0<*>,
    val onTextColorChange: Function0<*>,
    val onEditToolChange: Int,
    val modifier: Modifier,
    val expanded: Boolean,
    val changed: Int,
    val changed1: Int,
    val heightIn: Int,
    val maxHeight: Int,
) : Function2<Any, Any, Any> {
    /**
     * The Composer and Int arrive per call and are cast; wrong types throw before any captured
     * value is used.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editScreenLambda8(layoutPath, state, tab, colorTool, hasNonAiEdit, context, watermark, config, onReplicate, onItemSelect, onValueChange, onOpen, onClose, onLayoutPathChange, onMotion, onLookCategoryChange, onColorToolChange, onAiToolsVisibleChange, onAiPanelChange, onTextColorChange, onEditToolChange, modifier, expanded, changed, changed1, heightIn, maxHeight, p1 as Composer, p2 as Int)
    }
}
