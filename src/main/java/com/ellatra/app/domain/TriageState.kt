package com.ellatra.app.domain

/** État de tri d'une image. */
data class TriageState(
    val favorite: Boolean = false,
    val rating: Int = 0,
    val rejected: Boolean = false,
) {
    /**
     * False only for the default state: no favorite, zero rating, not rejected.
     */
    val isTouched get() = favorite || rating > 0 || rejected
}
