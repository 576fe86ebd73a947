package com.ellatra.app.ui

// ═══════════════════════════════════════════════════════════════════════════
//  Crop state
// ═══════════════════════════════════════════════════════════════════════════

/** Rectangle cadre */
internal data class CropFrame(val left: Float, val top: Float, val fw: Float, val fh: Float)
