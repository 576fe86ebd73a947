package com.ellatra.app.data

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Langue de l'app (i18n FR/EN). Par défaut : fr si l'appareil est en français,
 * sinon en ; le dernier choix manuel est persisté et appliqué via [wrap].
 */
object LocaleStore {
    private const val PREF = "studio_app"
    private const val KEY = "app_lang"

    /** Choix de départ : si l'appareil est en français → fr, sinon → en. */
    private fun deviceDefault(): String =
        if (Locale.getDefault().language == "fr") "fr" else "en"

    fun load(ctx: Context): String {
        val v = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null)
        // Any stored value other than "fr" or "en" is ignored in favour of the device language.
        return if (v != null && (v == "fr" || v == "en")) v else deviceDefault()
    }

    fun save(ctx: Context, lang: String) {
        // The tag is not checked here; an unsupported value is stored but load ignores it.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, lang).apply()
    }

    /** Enveloppe un Context avec la langue choisie (à utiliser en attachBaseContext). */
    fun wrap(base: Context): Context {
        val tag = load(base)
        val locale = Locale(tag)
        // This also changes the process-wide default used by date and number formatting.
        Locale.setDefault(locale)
        // The configuration is copied so the base context's own configuration stays unchanged.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
