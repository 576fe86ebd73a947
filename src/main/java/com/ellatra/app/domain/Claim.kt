package com.ellatra.app.domain

/**
 * A claim for a photo, identified by a token.
 */
data class Claim(
    val token: String,
    /** Photo this claim points to. */
    val photoHandle: Int,
    val createdAtEpochMs: Long,
    val status: ClaimStatus = ClaimStatus.PENDING,
    val clientEmail: String? = null,
)
