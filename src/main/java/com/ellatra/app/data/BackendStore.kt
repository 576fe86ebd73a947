package com.ellatra.app.data

import android.content.Context
import com.ellatra.app.BuildConfig
import java.util.UUID

/**
 * Persistance de la config de l'espace en ligne (SharedPreferences). Sans
 * réglage enregistré, l'URL est celle du build (BuildConfig.BACKEND_URL).
 */
object BackendStore {
    private const val PREF = "gunther_backend"

    fun load(ctx: Context): BackendConfig {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // La clé d'appareil est tirée une seule fois puis gardée : le serveur lie le compte à ce téléphone.
        val device = p.getString("device_key", null)
            ?: UUID.randomUUID().toString().also { p.edit().putString("device_key", it).apply() }
        return BackendConfig(
            url = p.getString("url", null) ?: BuildConfig.BACKEND_URL,
            key = p.getString("key", "") ?: "",
            deviceKey = device,
        )
    }

    /** La clé d'appareil n'est pas réécrite : load la garde. */
    fun save(ctx: Context, cfg: BackendConfig) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("url", cfg.url)
            .putString("key", cfg.key)
            .apply()
    }
}
