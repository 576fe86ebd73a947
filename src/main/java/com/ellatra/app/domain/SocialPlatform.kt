package com.ellatra.app.domain

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ellatra.app.R

/** Réseaux sociaux disponibles (libellé + nom d'icône). */
enum class SocialPlatform(val label: String, val icon: String) {
    INSTAGRAM("Instagram", "brand-instagram"),
    TIKTOK("TikTok", "brand-tiktok"),
    FACEBOOK("Facebook", "brand-facebook"),
    X("X", "brand-x"),
    SNAPCHAT("Snapchat", "brand-snapchat"),
    YOUTUBE("YouTube", "brand-youtube"),
    /**
     * The website entry uses a generic icon name, not a brand- one.
     */
    WEBSITE("Site web", "world"),
}

/** Texte affiché : le site web suit la langue de l'app, les réseaux gardent leur nom. */
@Composable
fun SocialPlatform.displayText(): String =
    if (this == SocialPlatform.WEBSITE) stringResource(R.string.social_website) else label
