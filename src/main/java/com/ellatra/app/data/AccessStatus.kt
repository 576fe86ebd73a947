package com.ellatra.app.data

import android.content.Context
import com.ellatra.app.R

/**
 * Statut d'accès du compte, tel que l'espace en ligne le renvoie au contrôle
 * d'accès. Rien n'est accordé par défaut : seul le serveur rend un compte
 * actif ou admin.
 */
data class AccessStatus(
    val active: Boolean = false,
    val admin: Boolean = false,
    val banned: Boolean = false,
    /** Motif de refus du serveur (ex. "device" : compte lié à un autre appareil) ; vide sinon. */
    val reason: String = "",
    val reasonLabel: String = "",
    val planLabel: String = "",
) {
    companion object {
        /** Statut de départ du propriétaire de l'appareil, avant toute réponse du serveur : offre gratuite, inactif. */
        fun owner(ctx: Context): AccessStatus = AccessStatus(planLabel = ctx.getString(R.string.plan_free))
    }
}
