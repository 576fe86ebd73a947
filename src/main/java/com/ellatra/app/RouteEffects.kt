package com.ellatra.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Applique la route imposée par [gate] ; sans elle, depuis un écran d'entrée, mène à la
 *  galerie si l'app a été ouverte par un branchement USB, sinon au splash. */
internal fun applyGateRoute(gate: Route?, fromUsb: Boolean, route: MutableState<Route>) {
    // A non-null gate always wins, whatever the current route.
    if (gate != null) {
        route.value = gate
    } else if (route.value == Route.ROLE_GATE || route.value == Route.AUTH ||
        route.value == Route.CLIENT_HOME || route.value == Route.WELCOME ||
        route.value == Route.ONBOARDING) {
        // Only entry screens are redirected; any other current route is left unchanged.
        route.value = if (fromUsb) Route.GALLERY else Route.SPLASH
    }
}

internal fun applyUsbRoute(gate: Route?, usbTick: State<Int>, route: MutableState<Route>) {
    // Any positive tick counts, so every call without a gate leads to the gallery.
    if (usbTick.value > 0 && gate == null) {
        // Appareil USB branché : ouverture de la galerie.
        route.value = Route.GALLERY
    }
}
