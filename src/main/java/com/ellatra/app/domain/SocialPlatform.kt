package com.ellatra.app.domain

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
