package com.ellatra.app.data

/**
 * Session du compte dans l'espace en ligne (jetons + identité). Une session
 * sans jeton d'accès est une session déconnectée ; AuthSession() en est une.
 */
data class AuthSession(
    val accessToken: String = "",
    val refreshToken: String = "",
    val userId: String = "",
    val email: String = "",
    val fullName: String = "",
) {
    val isLoggedIn: Boolean get() = accessToken.isNotBlank()

    /** Même valeur que [isLoggedIn], pour les appelants qui l'écrivent en appel. */
    @JvmName("loggedIn")
    fun isLoggedIn(): Boolean = isLoggedIn
}
