package com.ellatra.app.gallery

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellatra.app.camera.CameraLink
import com.ellatra.app.data.AccessStatus
import com.ellatra.app.data.AppRole
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.BackendConfig
import com.ellatra.app.data.ProfileStore
import com.ellatra.app.data.SupabaseAuth
import com.ellatra.app.domain.BusinessStatus
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.SocialLink
import com.ellatra.app.domain.SocialPlatform
import com.ellatra.app.domain.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    private val link = CameraLink(application)

    /** Config backend. */
    private val _backendCfg = MutableStateFlow(BackendConfig.load(application))

    /** Rôle de l'app. */
    val appRole: StateFlow<AppRole> = link.appRole

    /** Session d'authentification. */
    private val _authSession = MutableStateFlow(AuthSession.load(application))
    val authSession: StateFlow<AuthSession> = _authSession

    /** Statut d'accès du compte. */
    private val _access = MutableStateFlow(AccessStatus.owner(application))
    val access: StateFlow<AccessStatus> = _access

    private val _profile = MutableStateFlow(ProfileStore.load(application))
    private fun profileToJson(p: PhotographerProfile): JSONObject = JSONObject().apply {
        put("action", "save_profile"); put("brand", p.brandName); put("name", p.displayName)
        // The theme is written as "night" or "day", the same values syncProfile parses.
        put("status", p.status.name); put("theme", if (p.theme == com.ellatra.app.domain.ThemeMode.NIGHT) "night" else "day")
        put("price", p.defaultPricePerPhoto)
        put("onboardingDone", p.onboardingDone)
        // Null enum fields are sent as an empty string.
        put("profileType", p.profileType?.name ?: "")
        put("discovery", p.discoverySource?.name ?: "")
        put("activity", p.activity?.name ?: "")
        put("city", p.city)
        put("paypal", p.payment.paypalEmail)
        // The flag is sent as "connected" or an empty string. syncProfile treats any non-blank
        // value as connected.
        put("stripe", if (p.payment.stripeConnected) "connected" else "")
        val socialsArr = org.json.JSONArray()
        p.socials.forEach { s -> socialsArr.put(JSONObject().put("platform", s.platform.name).put("handle", s.handle)) }
        put("socials", socialsArr)
        // The IBAN belongs to payment but is sent inside billing. syncProfile reads it back from
        // there.
        put("billing", JSONObject().put("legal_name", p.billing.name).put("siret", p.billing.siret)
            .put("address", p.billing.address).put("vat", p.billing.vat).put("iban", p.payment.iban))
    }
    // Push du profil vers le backend (si connecté et backend configuré)
    private fun pushProfile(p: PhotographerProfile) {
        val sess = _authSession.value
        // Does nothing when logged out or when the backend is not configured, so the change stays
        // only in local storage.
        if (!sess.isLoggedIn() || !_backendCfg.value.isConfigured()) return
        viewModelScope.launch(Dispatchers.IO) { SupabaseAuth(_backendCfg.value, getApplication()).pushProfile(sess.accessToken, profileToJson(p)) }
    }
    /**
     * Sync portail : récupère les projets et le profil du serveur, et applique le profil à l'UI SEULEMENT si le serveur
     * est plus récent que le profil local.
     */
    fun syncProfile() {
        val sess = _authSession.value
        if (!sess.isLoggedIn() || !_backendCfg.value.isConfigured()) return
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) { SupabaseAuth(_backendCfg.value, getApplication()).pullPortal(sess.accessToken) }
            val portalUpdatedAt = res.getOrNull() ?: return@launch
            // Projects are applied before the profile checks, so they update even when the server
            // profile is missing or older.
            pullProjects(portalUpdatedAt)
            val profileJson = portalUpdatedAt.optJSONObject("profile") ?: return@launch
            // Updated_at absent (ou non parsable) → conserver le local, ne pas écraser.
            val remoteMs = runCatching {
                // Normalizes a timestamp such as "…10:00:00+02" into "…T10:00:00+02:00", because
                // OffsetDateTime.parse needs the "T" separator and a two-part offset.
                val raw = profileJson.optString("updatedAt", "").trim().replace(" ", "T")
                if (raw.isBlank()) 0L
                else java.time.OffsetDateTime.parse(if (Regex("[+-]\\d{2}$").containsMatchIn(raw)) "$raw:00" else raw)
                    .toInstant().toEpochMilli()
            }.getOrDefault(0L)
            val cur = _profile.value
            // The comparison is strict, so an equal timestamp or a missing one (0) keeps the local
            // profile.
            if (remoteMs <= cur.updatedAtMs) return@launch
            val socialsArr = profileJson.optJSONArray("socials")
            val socials = buildList {
                val n = socialsArr?.length() ?: 0
                for (i in 0 until n) {
                    val s = socialsArr?.optJSONObject(i) ?: continue
                    // An unknown or missing platform falls back to WEBSITE. Entries with a blank
                    // handle are dropped.
                    val platform = runCatching { SocialPlatform.valueOf(s.optString("platform", "WEBSITE")) }.getOrDefault(SocialPlatform.WEBSITE)
                    val handle = s.optString("handle", "")
                    if (handle.isNotBlank()) add(SocialLink(platform, handle))
                }
            }
            // Champ absent du serveur → conserver la valeur locale.
            val strOrLocal = { k: String, cur: String -> if (profileJson.has(k)) profileJson.optString(k, cur) else cur }
            // A missing billing object becomes empty, so every billing field and the IBAN keep
            // their local values.
            val billingJson = profileJson.optJSONObject("billing") ?: JSONObject()
            val strOrCur = { k: String, cur: String -> if (billingJson.has(k)) billingJson.optString(k, cur) else cur }
            val remote = cur.copy(
                brandName = strOrLocal("brand", cur.brandName),
                displayName = strOrLocal("name", cur.displayName),
                theme = if (profileJson.optString("theme", "day") == "night") ThemeMode.NIGHT else ThemeMode.DAY,
                defaultPricePerPhoto = profileJson.optDouble("price", cur.defaultPricePerPhoto.toDouble()).toInt(),
                payment = cur.payment.copy(
                    paypalEmail = strOrLocal("paypal", cur.payment.paypalEmail),
                    stripeConnected = profileJson.optString("stripe", "").isNotBlank() || cur.payment.stripeConnected,
                    iban = strOrCur("iban", cur.payment.iban)
                ),
                status = runCatching { BusinessStatus.valueOf(profileJson.optString("status", cur.status.name)) }.getOrDefault(cur.status),
                billing = cur.billing.copy(
                    name = strOrCur("legal_name", cur.billing.name),
                    siret = strOrCur("siret", cur.billing.siret),
                    address = strOrCur("address", cur.billing.address),
                    vat = strOrCur("vat", cur.billing.vat)
                ),
                socials = if (profileJson.has("socials")) socials else cur.socials,
                onboardingDone = cur.onboardingDone || profileJson.optBoolean("onboardingDone", false),
                city = strOrLocal("city", cur.city),
                updatedAtMs = remoteMs
                // logoUri non écrasé
            )
            _profile.value = remote
            ProfileStore.save(getApplication(), remote)
        }
    }
    val profile: StateFlow<PhotographerProfile> = _profile

    // Un logo content:// est copié dans le stockage interne, puis le profil pointe vers cette copie stable.
    fun updateProfile(p: PhotographerProfile) {
        val logo = p.logoUri
        // Stamping the edit time means a later sync only overwrites this profile with newer server
        // data.
        val newProfile = p.copy(updatedAtMs = System.currentTimeMillis())
        _profile.value = newProfile
        ProfileStore.save(getApplication(), newProfile)
        pushProfile(newProfile)
        if (logo != null && logo.startsWith("content:")) viewModelScope.launch {
            val stable = copyToInternal(Uri.parse(logo), "logos", "profile.png") ?: return@launch
            // Uses the current value so that edits made while the copy ran are kept.
            _profile.update { it.copy(logoUri = stable) }
            ProfileStore.save(getApplication(), _profile.value)
        }
    }

    fun checkAccess() {
        val sess = _authSession.value
        if (!sess.isLoggedIn() || !_backendCfg.value.isConfigured()) return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { SupabaseAuth(_backendCfg.value, getApplication()).checkAccess(sess.accessToken) }
            result.onSuccess { access ->
                if (access.reason.isBlank()) {
                    _access.value = access
                    if (access.active) syncProfile()
                }
            }
        }
    }

}
