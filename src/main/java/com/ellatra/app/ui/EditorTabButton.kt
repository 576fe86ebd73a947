/*
 * Packages the arguments of one editorTabButton call so that it can run later as a Function2,
 * which receives the Composer and an Int.
 */
package com.ellatra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

class EditorTabButton(
    val scope: RowScope,
    val tab: ETab,
    val selectedTab: ETab,
    val activeBg: Long,
    val idleBg: Long,
    val activeText: Long,
    val idleText: Long,
    val enabled: Boolean,
    val onSelect: (ETab) -> Unit,
    val changed: Int,
) : Function2<Any, Any, Any> {
    override operator fun invoke(p1: Any, p2: Any): Any {
        // The Composer and Int casts are unchecked, so arguments of any other type throw
        // ClassCastException.
        return editorTabButton(scope, tab, selectedTab, activeBg, idleBg, activeText, idleText, enabled, onSelect, changed, p1 as Composer, p2 as Int)
    }
}
