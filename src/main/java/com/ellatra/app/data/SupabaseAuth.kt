package com.ellatra.app.data

import android.content.Context
import com.ellatra.app.R
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client de l'espace en ligne (Supabase) : compte (auth/v1), contrôle d'accès,
 * suppression du compte et portail profil/projets (functions/v1, rest/v1).
 * Appels bloquants, à lancer hors du thread principal. Les erreurs connues
 * portent les textes autherr_*.
 */
class SupabaseAuth(private val cfg: BackendConfig, private val context: Context) {

    /** Crée le compte. Si le serveur exige la confirmation de l'e-mail, la session revient sans jeton. */
    fun signUp(email: String, password: String, fullName: String): Result<AuthSession> = runCatching {
        val body = JSONObject().put("email", email.trim()).put("password", password)
            .put("data", JSONObject().put("full_name", fullName.trim()))
        session(post("${base()}/auth/v1/signup", body))
    }

    fun signIn(email: String, password: String): Result<AuthSession> = runCatching {
        session(post("${base()}/auth/v1/token?grant_type=password", JSONObject().put("email", email.trim()).put("password", password)))
    }

    /** Renouvelle la session ; l'ancien jeton de rafraîchissement ne sert plus. */
    fun refresh(refreshToken: String): Result<AuthSession> = runCatching {
        session(post("${base()}/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", refreshToken)))
    }

    /** Demande l'e-mail de réinitialisation du mot de passe. */
    fun recover(email: String): Result<Unit> = runCatching {
        post("${base()}/auth/v1/recover", JSONObject().put("email", email.trim()))
        Unit
    }

    /** Renvoie l'e-mail de confirmation d'inscription. */
    fun resendConfirmation(email: String): Result<Unit> = runCatching {
        post("${base()}/auth/v1/resend", JSONObject().put("type", "signup").put("email", email.trim()))
        Unit
    }

    fun deleteAccount(accessToken: String): Result<Unit> = runCatching {
        post("${cfg.functionsBase()}/delete-account", JSONObject(), accessToken)
        Unit
    }

    /**
     * Contrôle d'accès du compte pour cet appareil (clé d'appareil en en-tête).
     * [transfer] rattache le compte à cet appareil s'il était lié à un autre.
     * Un refus revient en succès, avec son motif dans reason.
     */
    fun accessCheck(accessToken: String, transfer: Boolean = false): Result<AccessStatus> = runCatching {
        val o = obj(post("${cfg.functionsBase()}/access-check", JSONObject().put("transfer", transfer), accessToken))
        AccessStatus(
            active = o.optBoolean("active", false),
            admin = o.optBoolean("admin", false),
            banned = o.optBoolean("banned", false),
            reason = o.optString("reason"),
            reasonLabel = o.optString("reason_label"),
            planLabel = context.getString(
                when (o.optString("plan")) {
                    "unlimited" -> R.string.plan_unlimited
                    "beta" -> R.string.plan_beta
                    else -> R.string.plan_free
                }
            ),
        )
    }

    fun checkAccess(accessToken: String): Result<AccessStatus> = accessCheck(accessToken)

    /** Le profil de ce compte (objet vide s'il n'a jamais été envoyé). */
    fun fetchProfile(accessToken: String): Result<JSONObject> = runCatching {
        val text = send("GET", "${base()}/rest/v1/profiles?select=*", null, accessToken)
        runCatching { JSONArray(text) }.getOrElse { fail(R.string.autherr_unexpected_response) }
            .optJSONObject(0) ?: JSONObject()
    }

    /** Envoie au portail un corps avec son "action" (save_profile, save_projects). */
    fun pushProfile(accessToken: String, body: JSONObject): Result<Unit> = runCatching {
        post("${cfg.functionsBase()}/portal", body, accessToken)
        Unit
    }

    /** Récupère le portail : { "profile": {…, "updatedAt"}, "projects": [{ "id", "payload" }] }. */
    fun pullPortal(accessToken: String): Result<JSONObject> = runCatching {
        obj(post("${cfg.functionsBase()}/portal", JSONObject().put("action", "pull"), accessToken))
    }

    // -------- HTTP bas niveau --------

    private fun base(): String = cfg.url.trimEnd('/')

    private fun post(url: String, body: JSONObject, userToken: String = ""): String = send("POST", url, body, userToken)

    private fun send(method: String, url: String, body: JSONObject?, userToken: String): String {
        if (!cfg.isConfigured) fail(R.string.autherr_server_not_configured)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("apikey", cfg.anonKey)
            // Jeton de l'utilisateur pour les appels sur son compte, sinon la clé publique.
            setRequestProperty("Authorization", "Bearer ${userToken.ifBlank { cfg.anonKey }}")
            setRequestProperty("x-photographer-key", cfg.deviceKey)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        if (code !in 200..299) fail(errorText(text))
        return text
    }

    /** Réponse d'erreur de l'auth Supabase ({ "error_code", "msg" } ou { "error", "error_description" }) → texte autherr_*. */
    private fun errorText(text: String): Int {
        val o = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        val code = o.optString("error_code").ifBlank { o.optString("error") }
        val msg = (o.optString("msg") + " " + o.optString("error_description")).lowercase()
        return when {
            code == "invalid_credentials" || "invalid login" in msg -> R.string.autherr_invalid_login
            code == "email_not_confirmed" || "not confirmed" in msg -> R.string.autherr_email_not_confirmed
            code == "user_already_exists" || code == "email_exists" || "already registered" in msg -> R.string.autherr_already_registered
            code == "weak_password" -> R.string.autherr_password_short
            code == "email_address_invalid" -> R.string.autherr_invalid_email
            else -> R.string.autherr_unexpected_response
        }
    }

    /** Session d'une réponse auth ; à l'inscription avec confirmation, l'utilisateur est à la racine, sans jeton. */
    private fun session(text: String): AuthSession {
        val o = obj(text)
        val user = o.optJSONObject("user") ?: o
        if (user.optString("id").isBlank()) fail(R.string.autherr_unexpected_response)
        return AuthSession(
            accessToken = o.optString("access_token"),
            refreshToken = o.optString("refresh_token"),
            userId = user.optString("id"),
            email = user.optString("email"),
            fullName = user.optJSONObject("user_metadata")?.optString("full_name").orEmpty(),
        )
    }

    private fun obj(text: String): JSONObject =
        runCatching { JSONObject(text) }.getOrElse { fail(R.string.autherr_unexpected_response) }

    private fun fail(res: Int): Nothing = throw IllegalStateException(context.getString(res))
}
