package com.ellatra.app.data

/**
 * Espace en ligne (Supabase) : URL du projet et clé publique (anon), réglées
 * dans les Réglages, plus la clé de cet appareil. Non configuré tant que
 * l'URL ou la clé manque.
 */
data class BackendConfig(
    val url: String = "",
    val key: String = "",
    val deviceKey: String = "",
) {
    // Autres noms des mêmes valeurs, lus par l'UI et SupabaseDeliveryBackend.
    val supabaseUrl: String get() = url
    val anonKey: String get() = key

    val isConfigured: Boolean get() = url.isNotBlank() && key.isNotBlank()

    /** Même valeur que [isConfigured], pour les appelants qui l'écrivent en appel. */
    @JvmName("configured")
    fun isConfigured(): Boolean = isConfigured

    /** Base des fonctions (edge functions) : <url>/functions/v1. */
    fun functionsBase(): String = "${url.trimEnd('/')}/functions/v1"
}
