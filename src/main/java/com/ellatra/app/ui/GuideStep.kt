/*
 * Holds one guide step's title and detail text as a value.
 */
package com.ellatra.app.ui

internal data class GuideStep(
    val title: String,
    val detail: String,
)
