package com.ellatra.app.edit

/**
 * A named preset: a display [name], a short [descriptor] and the filter [deltas] it applies.
 */
data class Look(
    val name: String,
    val descriptor: String,
    val deltas: FilterDeltas,
    /** Optional flash overlay; null when the look has none. */
    val flash: FlashSpec? = null,
)
