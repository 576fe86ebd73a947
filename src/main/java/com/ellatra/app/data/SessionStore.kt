/*
 * Keeps the chosen app role and the authentication session in one private SharedPreferences file,
 * each field under its own string key. Reads never fail on missing data: an absent or unknown role
 * gives AppRole.NONE and absent session fields give empty strings.
 */
package com.ellatra.app.data

import android.content.Context

/**
 * Stockage local de la session (jeton persistant) et du rôle choisi.
 */
object SessionStore {
    private const val PREF = "gunther_session"

    /**
     * Any stored value other than the two known strings, including the empty string written for
     * NONE, maps to NONE.
     */
    fun loadRole(ctx: Context): AppRole =
        when (ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("role", "")) {
            "photographer" -> AppRole.PHOTOGRAPHER
            "client" -> AppRole.CLIENT
            else -> AppRole.NONE
        }

    fun saveRole(ctx: Context, role: AppRole) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(
                "role",
                when (role) {
                    AppRole.PHOTOGRAPHER -> "photographer"
                    AppRole.CLIENT -> "client"
                    AppRole.NONE -> ""
                },
            ).apply()
    }

    fun loadSession(ctx: Context): AuthSession {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return AuthSession(
            accessToken = p.getString("access_token", "") ?: "",
            refreshToken = p.getString("refresh_token", "") ?: "",
            userId = p.getString("user_id", "") ?: "",
            email = p.getString("email", "") ?: "",
            fullName = p.getString("full_name", "") ?: "",
        )
    }

    /**
     * All five fields go into one edit and are committed together.
     */
    fun saveSession(ctx: Context, s: AuthSession) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("access_token", s.accessToken)
            .putString("refresh_token", s.refreshToken)
            .putString("user_id", s.userId)
            .putString("email", s.email)
            .putString("full_name", s.fullName)
            .apply()
    }

    /**
     * Removes only the session keys; the saved role stays, so loadRole still returns it after
     * clearing while loadSession returns empty strings.
     */
    fun clearSession(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .remove("access_token").remove("refresh_token")
            .remove("user_id").remove("email").remove("full_name")
            .apply()
    }
}
