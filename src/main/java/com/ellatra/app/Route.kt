/*
 * Maps every Route constant to a fixed depth from 0 to 3 through an exhaustive when over the enum
 * declared below.
 */
package com.ellatra.app

/** Profundidad de cada Route. */
internal fun routeDepth(r: Route): Int = when (r) {
    // The when has no else branch, so adding a Route constant without a depth here stops
    // compilation.
    Route.SPLASH, Route.ROLE_GATE -> 0
    Route.AUTH, Route.CLIENT_HOME -> 1
    Route.WELCOME, Route.ONBOARDING, Route.PRESENTATION, Route.GUIDE -> 1
    Route.PROJECTS -> 1
    Route.NEW_PROJECT -> 2
    Route.GALLERY -> 2
    Route.SETTINGS -> 2
    Route.BILLING -> 3
    Route.STATS -> 3
    Route.SUBSCRIPTION -> 3
    Route.ADMIN -> 3
}

/** Rutas disponibles. */
internal enum class Route { SPLASH, ROLE_GATE, AUTH, CLIENT_HOME, ONBOARDING, GUIDE, WELCOME, PRESENTATION, PROJECTS, NEW_PROJECT, GALLERY, SETTINGS, BILLING, STATS, SUBSCRIPTION, ADMIN }
