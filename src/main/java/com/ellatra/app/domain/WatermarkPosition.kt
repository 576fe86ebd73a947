package com.ellatra.app.domain

/** Positions d'ancrage sur une grille 3x3. */
enum class WatermarkPosition { TOP_LEFT, TOP_CENTER, TOP_RIGHT, MID_LEFT, MID_CENTER, MID_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT }
