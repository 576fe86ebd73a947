package com.ellatra.app.domain

/** Type de marque de protection : [TEXT] ou [LOGO]. */
enum class ProtectionMark { TEXT, LOGO }
