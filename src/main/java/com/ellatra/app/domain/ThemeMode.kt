package com.ellatra.app.domain

/** Réglage du thème : [DAY] force le jour, [NIGHT] force la nuit. */
enum class ThemeMode { DAY, NIGHT }
