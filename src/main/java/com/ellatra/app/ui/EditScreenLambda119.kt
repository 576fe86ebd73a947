package com.ellatra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

class EditScreenLambda119(
    val scope: RowScope,
    val tab: ETab,
    val selectedTab: ETab,
    val active: Long,
    val onTabChange: Long,
    val color3: Long,
    val color4: Long,
    val enabled: Boolean,
    val onSelect: Function1<*, *>,
    val changed: Int,
) : Function2<Any, Any, Any> {
    /**
     * Casting p1 to Composer and p2 to Int throws unless those types arrive. The RowScope receiver
     * and the captured values pass through unchanged, in declaration order.
     */
    override operator fun invoke(p1: Any, p2: Any): Any {
        return editScreenLambda119(scope, tab, selectedTab, active, onTabChange, color3, color4, enabled, onSelect, changed, p1 as Composer, p2 as Int)
    }
}
