package com.ellatra.app.domain

/** Capture file format (JPEG / RAW / RAW+JPEG). */
enum class CaptureFormat(val label: String) {
    /**
     * label is display text; only RAW_JPEG differs from its name.
     */
    JPEG("JPEG"),
    RAW("RAW"),
    RAW_JPEG("RAW+JPEG"),
}
