package com.ellatra.app.edit

/**
 * Format de recadrage : libellé affiché + ratio cible (null = libre).
 */
enum class CropAspect(val label: String, val ratio: Float?) {
    LIBRE("Libre", null),
    CARRE("1:1", 1f),
    /**
     * Ratio is the label's first number over its second, so 4:5 gives 0.8, below 1.
     */
    PORTRAIT("4:5", 4f / 5f),
    PHOTO("3:2", 3f / 2f),
    LARGE("16:9", 16f / 9f);
}
