package com.ellatra.app.domain

/**
 * A photo project; only id, name, date label, photo count and delivered must be given.
 */
data class Project(
    val id: String,
    val name: String,
    val dateLabel: String,
    val photoCount: Int,
    val delivered: Boolean,
    val place: String = "",
    val client: String = "",
    /** URI of this project's cover photo; null when none was picked. */
    val coverUri: String? = null,
    /** Per-project settings. */
    val settings: ProjectSettings = ProjectSettings(),
)
