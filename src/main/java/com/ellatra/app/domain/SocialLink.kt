/*
 * Pairs a SocialPlatform with a free-text handle on that platform.
 */
package com.ellatra.app.domain

data class SocialLink(
    val platform: SocialPlatform,
    val handle: String
)
