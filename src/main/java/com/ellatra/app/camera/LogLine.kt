package com.ellatra.app.camera

/** One timestamped host log line. */
data class LogLine(
    val atMillis: Long,
    val text: String,
    val level: Level = Level.INFO,
) {
    /**
     * Lines default to INFO when no level is given.
     */
    enum class Level { INFO, GOOD, WARN, ERROR }
}
