package com.ellatra.app.ui

// ═══════════════════════════════════════════════════════════════════════════
//  Reusable drop component (option + state selection)
// ═══════════════════════════════════════════════════════════════════════════

data class DropOption<T>(val value: T, val text: String, val selected: Boolean)
