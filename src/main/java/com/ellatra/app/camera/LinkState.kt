package com.ellatra.app.camera

/** Connection lifecycle. */
sealed interface LinkState {
    data object NoDevice : LinkState
    data class PermissionNeeded(val label: String) : LinkState
    data class Connecting(val label: String) : LinkState
    data class Connected(
        val model: String,
        val manufacturer: String?,
        val serial: String?,
        val listeningLive: Boolean,
    ) : LinkState

    /**
     * The link was released. Distinct from a fault and from [NoDevice].
     */
    data class Released(val label: String) : LinkState
    /**
     * Holds a reason string, while Released holds only the device label.
     */
    data class Failed(val reason: String) : LinkState
}
