package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellatra.app.R
import com.ellatra.app.camera.CameraLink
import com.ellatra.app.camera.CapturedPhoto
import com.ellatra.app.camera.CardSlot
import com.ellatra.app.camera.LinkState
import com.ellatra.app.camera.LogLine
import com.ellatra.app.data.AccessStatus
import com.ellatra.app.data.AppRole
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.BackendConfig
import com.ellatra.app.data.BackendStore
import com.ellatra.app.data.DeliveryPhotoUpload
import com.ellatra.app.data.DeliveryRecord
import com.ellatra.app.data.DeliveryResult
import com.ellatra.app.data.DeliveryStore
import com.ellatra.app.data.EditStore
import com.ellatra.app.data.LocalClaimBackend
import com.ellatra.app.data.LookStore
import com.ellatra.app.data.OfflineStore
import com.ellatra.app.data.PresetStore
import com.ellatra.app.data.ProfileStore
import com.ellatra.app.data.ProjectStore
import com.ellatra.app.data.SavedRendu
import com.ellatra.app.data.SessionStore
import com.ellatra.app.data.SupabaseAuth
import com.ellatra.app.data.SupabaseDeliveryBackend
import com.ellatra.app.domain.BusinessStatus
import com.ellatra.app.domain.Claim
import com.ellatra.app.domain.DiscoverySource
import com.ellatra.app.domain.GalleryFilter
import com.ellatra.app.domain.PhotographerActivity
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.ProfileType
import com.ellatra.app.domain.Project
import com.ellatra.app.domain.ProjectSettings
import com.ellatra.app.domain.ProtectionMark
import com.ellatra.app.domain.RightsMode
import com.ellatra.app.domain.SocialLink
import com.ellatra.app.domain.SocialPlatform
import com.ellatra.app.domain.ThemeMode
import com.ellatra.app.domain.TriageState
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.edit.CropAspect
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.FlashEngine
import com.ellatra.app.edit.RawDecoder
import com.ellatra.app.edit.RawImage
import com.ellatra.app.edit.RawRenderer
import com.ellatra.app.edit.toRawParams
import com.ellatra.app.util.Exif
import com.ellatra.app.util.ImageDecode
import com.ellatra.app.util.ImageExport
import com.ellatra.app.util.ImportCache
import com.ellatra.app.util.RawCache
import com.ellatra.app.util.Sharing
import com.ellatra.app.util.Storage
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * ViewModel de la galerie : cache plein écran, sélection, et zone de
 * transit (EditState) entre l'éditeur et la caméra.
 *
 * Gallery state for photos captured with this app: offline copies of the originals in the
 * current project, imports into the phone's gallery and the app-memory budget warning.
 */
class GalleryViewModel(app: Application) : AndroidViewModel(app) {

    private var editSaveJob: Job? = null
    private var importJob: Job? = null

    // —— Branchement USB (raccordement) ——
    internal val link = CameraLink(app)
    private val backend = LocalClaimBackend()
    internal val _backendCfg = MutableStateFlow(BackendStore.load(app))
    val backendConfig: StateFlow<BackendConfig> = _backendCfg.asStateFlow()
    private val _usbTick = MutableStateFlow(0)
    val usbTick: StateFlow<Int> = _usbTick.asStateFlow()

    /**
     * _usbTick is declared above this block, so an attach callback fired during construction
     * already finds it initialized.
     */
    init {
        // Hot-plug : une caméra branchée incrémente [usbTick].
        link.setOnAttached { onUsbAttached() }
        // Counterpart of link.stop() in onCleared: the link listens for USB while the ViewModel lives.
        link.start()
        FlashEngine.init(app)
    }

    internal fun rstr(id: Int, vararg a: Any): String = getApplication<Application>().getString(id, *a)
    /**
     * n is passed twice: once to pick the plural form and once as the format argument, so n = 3
     * fills the quantity string with 3.
     */
    fun rplural(id: Int, n: Int): String =
        getApplication<Application>().resources.getQuantityString(id, n, n)           // plurals
    /**
     * Appelé par le lien USB (CameraLink) quand une caméra est branchée :
     * on bump [usbTick] pour que l'UI relance l'ouverture de l'appareil.
     */
    fun onUsbAttached() { _usbTick.value = _usbTick.value + 1 }

    private val _deliveryProgress = MutableStateFlow<DeliveryProgress?>(null)
    val deliveryProgress: StateFlow<DeliveryProgress?> = _deliveryProgress.asStateFlow()

    fun updateBackendConfig(url: String, key: String) {
        // Surrounding whitespace is trimmed from both fields before anything is saved.
        val cfg = _backendCfg.value.copy(url = url.trim(), key = key.trim())
        // The config is saved before it is published, so observers never see a config that was not
        // written. If save throws, the flow keeps the old value.
        BackendStore.save(getApplication(), cfg)
        _backendCfg.value = cfg
    }

    val state: StateFlow<LinkState> = link.state
    val journal: StateFlow<List<LogLine>> = link.journal
    val cards: StateFlow<List<CardSlot>> = link.cards
    val selectedCard: StateFlow<Int?> = link.selectedCard
    fun selectCard(id: Int) { link.selectCard(id) }

    // —— Projets ——
    private val _projects = MutableStateFlow(ProjectStore.load(app))
    val projects: StateFlow<List<Project>> = _projects.asStateFlow()
    // Le projet ouvert : au démarrage, le dernier de la liste.
    internal val _currentProject = MutableStateFlow<Project?>(_projects.value.lastOrNull())
    val currentProject: StateFlow<Project?> = _currentProject.asStateFlow()

    fun openProject(project: Project) {
        _currentProject.value = project
        // This reloads the look for the newly opened project, so edits use that project's preset.
        editPreset = LookStore.load(getApplication(), project.id)
        loadOfflinePhotos(project.id)
    }

    // The archive load of the project opened last; opening another project cancels it.
    private var offlineLoad: Job? = null

    /** Charge les photos archivées du projet et les marque comme enregistrées. */
    private fun loadOfflinePhotos(projectId: String) {
        // The store reads run on Dispatchers.IO. Results reach the UI only through the StateFlows.
        offlineLoad?.cancel()
        offlineLoad = viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            val photos = OfflineStore.load(ctx, projectId).map { rec ->
                CapturedPhoto(
                    rec.handle,
                    rec.name,
                    rec.sizeBytes,
                    rec.formatCode,
                    rec.capturedAt,
                    // Vignette archivée du stockage hors-ligne.
                    OfflineStore.thumb(ctx, "${projectId}__${rec.name}"),
                    0L,
                    false,
                    rec.orientation,
                )
            }
            // A load cancelled by a later project's opening shows nothing.
            ensureActive()
            // This replaces the previous project's list wholesale, while savedHandles only grows,
            // so handles marked by an earlier project stay marked.
            _offlinePhotos.value = photos
            if (photos.isNotEmpty()) {
                // Marking archived handles as saved is what lets them pass the SAVED
                // filter in visible.
                _savedHandles.update { s -> s + photos.map { it.handle } }
            }
        }
    }

    /** Photos held offline in the current project. */
    internal val _offlinePhotos = MutableStateFlow<List<CapturedPhoto>>(emptyList())
    private val _profile = MutableStateFlow(ProfileStore.load(app))
    val profile: StateFlow<PhotographerProfile> = _profile.asStateFlow()
    private val _appRole = MutableStateFlow(SessionStore.loadRole(app))
    val appRole: StateFlow<AppRole> = _appRole.asStateFlow()
    private val _authSession = MutableStateFlow(SessionStore.loadSession(app))
    val authSession: StateFlow<AuthSession> = _authSession.asStateFlow()
    private val _access = MutableStateFlow(AccessStatus.owner(app))
    val access: StateFlow<AccessStatus> = _access.asStateFlow()

    init {
        refreshSessionQuietly()
        viewModelScope.launch {
            // Suit la liste des photos de la caméra pendant toute la vie du ViewModel.
            link.photos.collect(SeedRatingsCollector(this@GalleryViewModel))
        }
    }

    // —— Galerie : état de revue des photos ——————————————————
    // Claims par photo (handle), alimentées par claimFor.
    private val claims = MutableStateFlow<Map<Int, Claim>>(emptyMap())

    private val _selection = MutableStateFlow<Set<Int>>(emptySet())   // handles PTP sélectionnés
    val selection: StateFlow<Set<Int>> = _selection.asStateFlow()

    private val _sentHandles = MutableStateFlow<Set<Int>>(emptySet())
    val sentHandles: StateFlow<Set<Int>> = _sentHandles.asStateFlow()
    private val _deliveries = MutableStateFlow(DeliveryStore.load(app))
    val deliveries: StateFlow<List<DeliveryRecord>> = _deliveries.asStateFlow()

    internal val _savedHandles = MutableStateFlow<Set<Int>>(emptySet())  // déjà enregistrés via l'appli
    val savedHandles: StateFlow<Set<Int>> = _savedHandles.asStateFlow()
    private val _savedScanning = MutableStateFlow(false)
    val savedScanning: StateFlow<Boolean> = _savedScanning.asStateFlow()

    private val triage = MutableStateFlow<Map<Int, TriageState>>(emptyMap())

    private val _filter = MutableStateFlow(GalleryFilter.ALL)
    val filter: StateFlow<GalleryFilter> = _filter.asStateFlow()

    private val _mediaMode = MutableStateFlow(MediaMode.TOUT)
    val mediaMode: StateFlow<MediaMode> = _mediaMode.asStateFlow()

    /** Photos affichées : session et archive (un nom n'y figure qu'une fois), plus récentes d'abord. */
    val items: StateFlow<List<PhotoItem>> =
        combine(link.photos, _offlinePhotos, triage) { live, offline, t ->
            combineItems(live, offline, t)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Photos retirées de l'affichage, sans toucher à savedHandles.
    internal val _hiddenHandles = MutableStateFlow<Set<Int>>(emptySet())
    val hiddenHandles: StateFlow<Set<Int>> = _hiddenHandles.asStateFlow()

    /**
     * Both this and items start collecting at construction (Eagerly), so every flow they combine
     * must be declared above them. A source moved below would still be null when combine reads it.
     * Hidden handles are always dropped. SAVED keeps only saved handles, and the media mode keeps
     * JPEG, RAW, or both (TOUT).
     */
    val visible: StateFlow<List<PhotoItem>> =
        combine(items, _filter, _mediaMode, _savedHandles, _hiddenHandles) { all, f, media, saved, hidden ->
            visiblePhotos(all, f, media, saved, hidden)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Access-ordered map that drops the least recently used full-size bitmaps.
    internal val fullCache = object : LinkedHashMap<Int, Bitmap>(32, 0.75f, true) {
        // Caps the cache at 80 bitmaps. Because access order is on, even a get reorders the map,
        // so reads must also hold the lock.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap>): Boolean = size > 80
    }
    /**
     * Access order is on, so even a get moves the entry to the end; reads change the map and need
     * the same lock as writes.
     */
    private val rawImageCache = RawImageCache()
    /**
     * The map is copied from the stored edits at construction. ConcurrentHashMap accepts no null
     * keys or values.
     */
    private val photoEdits = ConcurrentHashMap<String, EditState>(EditStore.loadAll(app))
    private val pendingEditSaves = ConcurrentHashMap<String, EditState>()
    /**
     * The LinkedHashSet keeps pins in insertion order. Iterating over the set still requires
     * synchronizing on it.
     */
    private val sessionPins: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    internal val _importProgress = MutableStateFlow<ImportProgress?>(null)
    /** Import progress for the gallery progress bar. */
    val importProgress: StateFlow<ImportProgress?> = _importProgress.asStateFlow()
    internal val _importReport = MutableStateFlow<String?>(null)
    /** Import report for the gallery; null = none. */
    val importReport: StateFlow<String?> = _importReport
    private val _cacheWarning = MutableStateFlow<String?>(null)
    /**
     * App-memory capacity warning: non-null once the offline copies reach 90 % of the
     * configured budget, null otherwise.
     */
    val cacheWarning: StateFlow<String?> = _cacheWarning

    // Réglages d'édition enregistrés pour le projet ouvert.
    private var editPreset: EditState? = _currentProject.value
        ?.let { LookStore.load(getApplication(), it.id) }
        ?: EditState()
    /** Rendus préréglés enregistrés. */
    private val _rendus = MutableStateFlow(PresetStore.load(app))
    val rendus: StateFlow<List<SavedRendu>> = _rendus.asStateFlow()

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
            val portal = res.getOrNull() ?: return@launch
            // Projects are applied before the profile checks, so they update even when the server
            // profile is missing or older.
            pullProjects(portal)
            val profileJson = portal.optJSONObject("profile") ?: return@launch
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

    fun transferDevice() {
        val s = _authSession.value
        // The session is read before launching, so the request uses the session as it was at call
        // time. Without login or backend config this does nothing.
        if (!s.isLoggedIn() || !_backendCfg.value.isConfigured()) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { transferDeviceRequest(this@GalleryViewModel, s) }
                .onSuccess { status ->
                    // Só aplica o status quando o servidor não devolveu motivo de recusa.
                    if (status.reason.isBlank()) {
                        // A refusal reason leaves the current access status untouched, and the
                        // profile is synced only when the accepted status is active.
                        _access.value = status
                        if (status.active) syncProfile()
                    }
                }
        }
    }

    /**
     * Returns null when access is allowed. Admins pass even when inactive.
     */
    private fun accessGate(): Result<DeliveryResult>? {
        val a = _access.value
        if (!a.active && !a.admin) {
            // A banned account shows the server's label, or the suspended text when it is blank.
            // Any other inactive account gets the access-ended text.
            val why = if (a.banned) a.reasonLabel.ifBlank { rstr(R.string.gvm_account_suspended) }
            else rstr(R.string.gvm_access_ended)
            return Result.failure(IllegalStateException(why))
        }
        return null
    }

    fun chooseRole(role: AppRole) {
        SessionStore.saveRole(getApplication(), role)
        _appRole.value = role
    }

    fun signUp(fullName: String, email: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { signUpRequest(this@GalleryViewModel, email, password, fullName) }
                .onSuccess {
                    // Consentimento registrado na criação da conta.
                    recordConsent()
                    // Consent is recorded even when no session came back. The "CONFIRM::" prefix
                    // and trimmed e-mail tell the caller that confirmation is pending.
                    if (it.isLoggedIn()) { persistSession(it); onResult(null) }
                    else onResult("CONFIRM::" + email.trim())
                }
                .onFailure { onResult(it.message ?: rstr(R.string.gvm_signup_failed)) }
        }
    }

    /** Registra o consentimento (versão atual dos Termos) com a conta. */
    private fun recordConsent() {
        _profile.update { it.copy(cguAcceptedVersion = "1.0 (19/08/2026)", cguAcceptedAtMs = System.currentTimeMillis()) }
        ProfileStore.save(getApplication(), _profile.value)
    }

    fun resendConfirmation(email: String, onResult: (String?) -> Unit) {
        viewModelScope.launch { resendConfirmation(this@GalleryViewModel, email, onResult) }
    }

    fun recoverPassword(email: String, onResult: (String?) -> Unit) {
        viewModelScope.launch { recoverPasswordRes(email, onResult) }
    }

    /** Apaga a conta no servidor e encerra a sessão local. */
    fun deleteAccount(onResult: (String?) -> Unit) {
        val s = _authSession.value
        // Without a login there is nothing to delete, so this reports success.
        if (!s.isLoggedIn()) { onResult(null); return }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { requestAccountDeletion(this@GalleryViewModel, s) }
                .onSuccess { signOut(); onResult(null) }
                .onFailure { onResult(it.message ?: rstr(R.string.gvm_account_delete_failed)) }
        }
    }

    fun signIn(email: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { signInRequest(this@GalleryViewModel, email, password) }
                .onSuccess {
                    // Só loga de fato se veio sessão.
                    if (it.isLoggedIn()) { persistSession(it); onResult(null) }
                    else onResult(rstr(R.string.gvm_signin_impossible))
                }
                .onFailure { onResult(it.message ?: rstr(R.string.gvm_signin_failed)) }
        }
    }

    private fun persistSession(s: AuthSession) {
        SessionStore.saveSession(getApplication(), s)
        _authSession.value = s
        // Preenche e-mail/nome vazios com os do login (não sobrescreve edição
        // do usuário).
        val p = _profile.value
        if (p.email.isBlank() || p.displayName.isBlank()) {
            _profile.value = p.copy(
                email = p.email.ifBlank { s.email },
                displayName = p.displayName.ifBlank { s.fullName },
            )
            ProfileStore.save(getApplication(), _profile.value)
        }
        // This runs after the new session is stored, so the check sees it.
        checkAccess()
    }

    fun signOut() {
        SessionStore.clearSession(getApplication())
        _authSession.value = AuthSession()
    }

    /** Renova o token em segundo plano (best-effort). */
    private fun refreshSessionQuietly() {
        val s = _authSession.value
        // Without a refresh token this skips entirely. Failures are ignored, and a reply without a
        // session keeps the current one.
        if (!s.isLoggedIn() || s.refreshToken.isBlank() || !_backendCfg.value.isConfigured()) return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { refreshSessionQuietlyRes(s) }
                .onSuccess { if (it.isLoggedIn()) persistSession(it) }
        }
    }

    fun completeOnboarding(
        type: ProfileType?,
        source: DiscoverySource?,
        activity: PhotographerActivity?,
        city: String,
    ) {
        // A null argument clears the stored choice.
        _profile.update {
            it.copy(
                profileType = type,
                discoverySource = source,
                activity = activity,
                city = city.trim(),
                onboardingDone = true,
                onboardedAt = System.currentTimeMillis(),
            )
        }
        // The profile is saved locally before it is pushed.
        ProfileStore.save(getApplication(), _profile.value)
        pushProfile(_profile.value)
    }

    private fun persistProjects() {
        // The projects are saved locally before they are pushed.
        ProjectStore.save(getApplication(), _projects.value)
        pushProjects()
    }

    // Project sync with the cloud
    /** Pushes the local project list to the backend. */
    private fun pushProjects() {
        val s = _authSession.value
        if (s.isLoggedIn && _backendCfg.value.isConfigured) {
            // The list and session are read before launching, so the push carries the state as it
            // was when this was called.
            val all = _projects.value
            viewModelScope.launch(Dispatchers.IO) {
                val body = JSONObject().put("action", "save_projects")
                body.put("projects", JSONArray().also { a ->
                    all.forEach { a.put(JSONObject().put("id", it.id).put("payload", ProjectStore.writeProject(it))) }
                })
                // keepOnly repeats every local id, so the backend is sent the full current set,
                // not just the projects listed above.
                body.put("keepOnly", JSONArray().also { a -> all.forEach { a.put(it.id) } })
                SupabaseAuth(_backendCfg.value, getApplication<Application>()).pushProfile(s.accessToken, body)
            }
        }
    }

    /** Adds the projects from the cloud whose ids are not present locally. */
    private fun pullProjects(p: JSONObject) {
        val arr = p.optJSONArray("projects") ?: return
        // An empty cloud list leaves the local projects untouched.
        if (arr.length() == 0) return
        val localIds = _projects.value.map { it.id }.toSet()
        val merged = mutableListOf<Project>()
        for (i in 0 until arr.length()){
            val o = arr.optJSONObject(i) ?: continue
            val pld = o.optJSONObject("payload") ?: continue
            // A payload that fails to parse is skipped instead of aborting the whole merge.
            val proj = runCatching{ ProjectStore.readProject(pld) }.getOrNull() ?: continue
            // On an id clash the local project wins; cloud entries never replace local ones.
            if (proj.id.isBlank() || proj.id in localIds) continue
            merged.add(proj)
        }
        if (merged.isEmpty()) return
        // Cloud-only projects are appended after the local ones, keeping local order.
        _projects.value = _projects.value + merged
        ProjectStore.save(getApplication<Application>(), _projects.value)
    }

    /** Copies a URI into a directory of internal storage and returns the absolute path.
     *  Returns null if the copy fails. */
    private suspend fun copyToInternal(src: Uri, subdir: String, destName: String): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val application = getApplication<Application>()
                val dstDir = File(application.filesDir, subdir).apply { mkdirs() }
                val dst    = File(dstDir, destName)
                application.contentResolver.openInputStream(src)?.use { input ->
                    dst.outputStream().use { output -> input.copyTo(output) }
                }
                dst.absolutePath
            }.getOrNull()
        }

    private fun markSent(items: List<PhotoItem>) {
        // Set union, so marking the same photo again changes nothing.
        _sentHandles.update { it + items.map { p -> p.handle } }
    }

    /** Records a finished delivery for [project]. */
    private fun recordDelivery(project: Project?, r: DeliveryResult, count: Int, coverName: String, coverFile: File? = null) {
        // Without a project nothing is recorded and no cover is written.
        if (project == null) return
        // Saved before the record is built so the record holds the cover path, or "" when there is
        // none.
        val covPath = saveDeliveryCover(project.id, coverFile)
        _deliveries.value = DeliveryStore.add(
            getApplication<Application>(),
            DeliveryRecord(project.id, r.clientUrl, r.token, System.currentTimeMillis(), count, coverName, covPath)
        )
    }
    /** Saves a downscaled JPEG of the cover under delivery_covers; returns its path, or "" on failure. */
    private fun saveDeliveryCover(projectId: String, src: File?): String {
        if (src == null || !src.exists()) return ""
        return runCatching {
            // runCatching is inline, so this return leaves the function with "" when the file
            // can't be decoded.
            val bmp = BitmapFactory.decodeFile(src.path) ?: return ""
            val sz = 320f
            // Scales the longer side down to 320 px, e.g. 4000x3000 gives k = 0.08 and 320x240;
            // images already 320 px or smaller keep their size.
            val k = sz / maxOf(bmp.width, bmp.height)
            val out = if (k < 1f) Bitmap.createScaledBitmap(
                bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true
            ) else bmp
            val dir = File(getApplication<Application>().filesDir, "delivery_covers").apply { mkdirs() }
            // One cover per project id, so a later delivery overwrites the earlier cover.
            val f = File(dir, "$projectId.jpg")
            FileOutputStream(f).use { out.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            // The scaled copy is recycled only when it is a separate bitmap; the decoded bitmap is
            // recycled in both cases.
            if (out !== bmp) out.recycle(); bmp.recycle()
            f.path
        }.getOrDefault("")
    }

    internal fun markSaved(h: Int) { _savedHandles.update { it + h } }
    private fun unmarkSaved(h: Int) { _savedHandles.update { it - h } }

    /** Rescans [items] and marks as saved those whose RAW is in the cache. */
    fun refreshSaved(items: List<PhotoItem>) {
        viewModelScope.launch(Dispatchers.IO) {
            _savedScanning.value = true
            val application = getApplication<Application>()
            val cachedHandles = items.filter { RawCache.has(application, cacheKey(it)) }.map { it.handle }.toSet()
            val allHandles = items.map { it.handle }.toSet()
            // Only handles in [items] are recomputed; saved marks for handles outside this list
            // are kept.
            _savedHandles.update { (it - allHandles) + cachedHandles }
            _savedScanning.value = false
        }
    }

    fun setMediaMode(m: MediaMode) { _mediaMode.value = m }
    fun setFilter(f: GalleryFilter) { _filter.value = f }

    fun openPhoto(item: PhotoItem) {}

    fun setRating(handle: Int, rating: Int)      = mutate(handle) { it.copy(rating = rating.coerceIn(0, 5)) }

    // Mirror of toggleReject: a photo marked favorite is no longer rejected.
    fun toggleFavorite(handle: Int) = mutate(handle) {
        it.copy(
            favorite = !it.favorite,
            rejected = if (!it.favorite) false else it.rejected
        )
    }

    fun toggleReject(handle: Int) = mutate(handle) {
        it.copy(
            rejected = !it.rejected,
            favorite = if (!it.rejected) false else it.favorite
        )
    }

    private fun mutate(handle: Int, block: (TriageState) -> TriageState) {
        // update may rerun the block under contention, so block must stay free of side effects. A
        // handle with no entry starts from a default TriageState.
        triage.update { map ->
            val cur = map[handle] ?: TriageState()
            map + (handle to block(cur))
        }
    }

    internal fun seedCameraRating(handle: Int, cameraStars: Int) {
        // Camera stars only seed a handle with no entry yet, so any triage the user has done wins.
        // Zero or negative stars are ignored.
        if (cameraStars <= 0) return
        triage.update { map ->
            if (map.containsKey(handle)) map else map + (handle to TriageState(rating = cameraStars))
        }
    }

    fun cachedFull(handle: Int): Bitmap? = synchronized(fullCache) { fullCache[handle] }

    internal fun cacheKey(item: PhotoItem): String {
        // Without a project the key uses "np", and a blank name falls back to the handle, e.g.
        // project "p1" with handle 7 gives "p1__h7".
        val proj = _currentProject.value?.id ?: "np"
        val name = item.photo.name.ifBlank { "h${item.photo.handle}" }
        return "${proj}__$name"
    }

    /**
     * The Long literals keep the product in Long, e.g. 512 MB gives 536,870,912 bytes.
     */
    internal fun cacheBudgetBytes(): Long = _profile.value.offlineCacheMB * 1024L * 1024L

    fun editFor(item: PhotoItem): EditState? = photoEdits[cacheKey(item)]

    fun saveEdit(item: PhotoItem, edit: EditState) {
        val key = cacheKey(item)
        if (photoEdits[key] == edit) return
        photoEdits[key] = edit
        pendingEditSaves[key] = edit
        // Each call restarts the 600 ms wait. Pending entries are kept per key, so only the latest
        // edit per photo is written.
        editSaveJob?.cancel()
        editSaveJob = viewModelScope.launch(Dispatchers.IO) {
            kotlinx.coroutines.delay(600)
            val app: android.content.Context = getApplication()
            for (k in pendingEditSaves.keys.toList()) {
                val e = pendingEditSaves.remove(k) ?: continue
                com.ellatra.app.data.EditStore.save(app, k, e)
            }
        }
    }

    fun pinForSession(items: List<PhotoItem>) {
        for (item in items) sessionPins.add(cacheKey(item))
    }

    internal fun pinnedRawKeys(): Set<String> {
        val proj = _currentProject.value?.id ?: "np"
        val projPrefix = "${proj}__"
        // Edits count only for the current project, while session pins cover every project.
        val edited = photoEdits
            .filter { (k, e) -> k.startsWith(projPrefix) && !e.isNeutral }
            .keys
        // Iterating a synchronized set needs its lock, so it is copied first.
        val fresh = synchronized(sessionPins) { sessionPins.toSet() }
        return edited + fresh
    }

    // A RAW download counts as incomplete only when its known, plausible size differs from the received size.
    internal fun rawComplete(item: PhotoItem, size: Long): Boolean =
        item.photo.isJpeg || item.photo.sizeBytes !in 1L..(500L * 1_000_000L) ||
            size == item.photo.sizeBytes

    /**
     * The size is 0 when served from memory or the import cache, and only a camera download
     * reports bytes.
     */
    suspend fun loadFull(item: PhotoItem, onProgress: (Float) -> Unit = {}): Pair<Bitmap?, Long> {
        cachedFull(item.handle)?.let { return it to 0L }

        val key = cacheKey(item)
        ImportCache.get(getApplication(), key)?.let { f ->
            val bmp = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(f.absolutePath) }
            // A cache file that fails to decode falls through to the camera.
            if (bmp != null) {
                synchronized(fullCache) { fullCache[item.handle] = bmp }
                return bmp to 0L
            }
        }

        val (bmp, size) = link.loadFullSize(item.photo, onProgress)
        if (bmp != null) synchronized(fullCache) { fullCache[item.handle] = bmp }
        return bmp to size
    }

    suspend fun gridPreview(item: PhotoItem, maxPx: Int = 720): Bitmap? {
        return withContext(Dispatchers.IO) {
            val f = ImportCache.get(getApplication(), cacheKey(item)) ?: return@withContext null
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            runCatching { BitmapFactory.decodeFile(f.absolutePath, opts) }
            val longest = maxOf(opts.outWidth, opts.outHeight).coerceAtLeast(1)
            var sample = 1
            // Doubles while the halved side stays at least maxPx, e.g. 6000 px at 720 ends at 8,
            // giving 750 px.
            while (longest / (sample * 2) >= maxPx) sample *= 2
            val dec = BitmapFactory.Options().apply { inSampleSize = sample }
            runCatching { BitmapFactory.decodeFile(f.absolutePath, dec) }.getOrNull()
        }
    }

    private suspend fun ensureCached(item: PhotoItem): Boolean {
        val key = cacheKey(item)
        if (ImportCache.get(getApplication(), key) != null) return true
        val bmp = cachedFull(item.handle) ?: link.loadFullSize(item.photo).first
        if (bmp != null) {
            synchronized(fullCache) { fullCache[item.handle] = bmp }
            withContext(Dispatchers.IO) { cachePut(key, bmp) }
            return true
        }
        return false
    }

    /** Import [items], reporting progress through [onProgress] and the result through [onDone]. */
    fun importSelection(
        items: List<PhotoItem>,
        onProgress: (done: Int, total: Int) -> Unit,
        onDone: (Int) -> Unit,
    ) {
        viewModelScope.launch { runImportSelection(items, onDone, onProgress) }
    }

    /** Copy the original of [item] to the phone, then re-check the cache budget. */
    fun importLocal(item: PhotoItem, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val ok = saveOriginalToPhone(item)
            // Runs even when there is no current project: persistOffline then returns early, but
            // saveOriginalToPhone still reports true.
            if (ok) markSaved(item.handle)
            // Checked after failures as well, so the warning always reflects the current cache
            // size.
            checkCacheBudget()
            recountPhotos()
            onDone(ok)
        }
    }

    fun clearImportReport() { _importReport.value = null }

    /**
     * Evaluate the 90 % rule of the memory budget; sets the warning or clears it again.
     */
    suspend fun checkCacheBudget() {
        val budget = cacheBudgetBytes()
        // A budget of zero or less turns the check off and clears any earlier warning. Otherwise
        // the warning would always show, since the byte count is never negative.
        if (budget <= 0L) { _cacheWarning.value = null; return }
        val bytes = withContext(Dispatchers.IO) { offlineCacheBytes() }
        _cacheWarning.value =
            if (bytes >= budget * 90 / 100) rstr(R.string.gvm_import_memory_full, bytes / 1_048_576, budget / 1_048_576) else null
    }

    /**
     * Start the background import worker for [items] unless one is already running.
     * [firstHandle] is handed to the worker.
     */
    fun importInBackground(items: List<PhotoItem>, firstHandle: Int? = null) {
        if (items.isEmpty()) return
        // While a worker is active, further calls are dropped, not queued.
        if (importJob?.isActive == true) return
        importJob = viewModelScope.launch {
            runImportInBackground(firstHandle, items)
        }
    }

    /**
     * Store the ORIGINAL of [item] unless it is already there, and THEN persist the offline
     * copy into the project. Returns false if the original could not be fetched or stored.
     */
    internal suspend fun saveOriginalToPhone(item: PhotoItem): Boolean {
        val app = getApplication<android.app.Application>()
        val key = cacheKey(item)
        // The key is pinned before the fetch, so it stays in the set even when the fetch or store
        // fails.
        sessionPins.add(key) // pinned for this session
        val alreadyLocal = withContext(Dispatchers.IO) { hasRawCopy(this@GalleryViewModel, app, key, item) }
        if (!alreadyLocal) {
            val bytes = withContext(Dispatchers.IO) { fetchOriginalBytes(this@GalleryViewModel, item) } ?: return false
            val ok = withContext(Dispatchers.IO) { putRawBytes(key, bytes) }
            if (!ok) return false
        }
        // Reached only once the original is on the phone, so the project never lists a copy
        // without its original.
        persistOffline(item)
        return true
    }

    /**
     * Persist THIS photo into the current project's app-internal cache and add it to the
     * offline photos (once per name). Does nothing without a current project id.
     */
    private suspend fun persistOffline(item: PhotoItem) {
        val projectId = _currentProject.value?.id ?: return
        ensureCached(item)
        withContext(Dispatchers.IO) { persistOfflineItem(projectId, item) }
        // Lock-free append: if another coroutine changed the list between the read and
        // compareAndSet, the loop rereads and retries. A photo whose name is already present is
        // never added twice.
        while (true) {
            val cur = _offlinePhotos.value
            if (cur.any { it.name == item.photo.name }) break
            if (_offlinePhotos.compareAndSet(cur, cur + item.photo)) break
        }
        markSaved(item.handle)
    }

    fun deleteLocal(item: PhotoItem, onDone: () -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                removeLocalCopy(this@GalleryViewModel, item)
            }
            // In-memory state is dropped only after the files are gone; the handle is then hidden
            // so the gallery stops showing it.
            synchronized(fullCache) { fullCache.remove(item.handle) }
            _offlinePhotos.getAndUpdate { list -> list.filter { it.name != item.photo.name } }
            unmarkSaved(item.handle)
            _hiddenHandles.update { it + item.handle }
            recountPhotos()
            onDone()
        }
    }

    fun deleteLocalBatch(items: List<PhotoItem>, onDone: () -> Unit = {}) {
        // An empty batch calls onDone at once, on the caller's thread, without launching a
        // coroutine.
        if (items.isEmpty()) {
            onDone()
            return
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                removeLocalCopies(this@GalleryViewModel, items)
            }
            synchronized(fullCache) {
                items.forEach { fullCache.remove(it.handle) }
            }
            // Offline photos are matched by name, not handle; a set keeps the filter linear.
            val removedNames = items.map { it.photo.name }.toHashSet()
            _offlinePhotos.getAndUpdate { list -> list.filter { it.name !in removedNames } }
            items.forEach { unmarkSaved(it.handle) }
            _hiddenHandles.update { it + items.map { i -> i.handle } }
            recountPhotos()
            onDone()
        }
    }

    fun offlineCacheBytes(): Long =
        ImportCache.usedBytes(getApplication()) + RawCache.usedBytes(getApplication())

    fun offlineCacheCount(): Int = RawCache.count(getApplication())

    fun projectCacheBytes(projectId: String): Long {
        val app = getApplication<Application>()
        return RawCache.usedBytes(app, projectId) + ImportCache.usedBytes(app, projectId)
    }

    fun clearOfflineCache(): Long {
        val app = getApplication<Application>()
        val freed = ImportCache.clear(app) + RawCache.clear(app)
        _cacheWarning.value = null
        viewModelScope.launch { recountPhotos() }
        return freed
    }

    fun clearProjectCache(projectId: String, onDone: (Long) -> Unit = {}) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            val freed = withContext(Dispatchers.IO) {
                clearProjectCaches(app, projectId)
            }
            // Offline, saved and full-size state is reset only when the cleared project is the one
            // currently open.
            if (_currentProject.value?.id == projectId) {
                _offlinePhotos.value = emptyList()
                _savedHandles.value = emptySet()
                synchronized(fullCache) { fullCache.clear() }
            }
            checkCacheBudget()
            recountPhotos()
            onDone(freed)
        }
    }

    fun updateOfflineBudget(mb: Int) {
        // The updated profile is saved first; the budget check then runs on IO because it reads
        // cache files.
        _profile.update { it.copy(offlineCacheMB = mb) }
        ProfileStore.save(getApplication(), _profile.value)
        viewModelScope.launch {
            withContext(Dispatchers.IO) { checkCacheBudget() }
        }
    }

    suspend fun loadRaw(
        item: PhotoItem,
        maxLongEdge: Int = 1600,
        onProgress: (Float) -> Unit = {},
    ): RawImage? {
        // JPEGs, or a missing decoder, yield null with no fetch.
        if (item.photo.isJpeg || !RawDecoder.isAvailable()) return null
        // A cached decode is returned without touching disk or the camera, but still marks the
        // handle saved.
        synchronized(rawImageCache) { rawImageCache[item.handle] }?.let {
            markSaved(item.handle)
            return it
        }

        val key = cacheKey(item)
        var bytes = withContext(Dispatchers.IO) { readCachedRaw(key) }
        // Cached bytes are trusted only when rawComplete accepts their length; a missing or short
        // file counts as incomplete and is fetched again.
        val cacheComplete = bytes?.size?.toLong()?.let { rawComplete(item, it) } == true
        if (!cacheComplete) {
            bytes = null
        }
        if (bytes == null) {
            // A failed fetch returns null before anything is stored, so a partial download never
            // lands in the cache.
            bytes = link.fetchRawBytes(item.photo, onProgress) ?: return null
            withContext(Dispatchers.IO) {
                // Bytes are stored before decoding, so a later load can skip the camera even if
                // this decode fails.
                storeFreshRaw(key, bytes)
                checkCacheBudget()
            }
            recountPhotos()
        }

        persistOffline(item)
        val raw = withContext(Dispatchers.Default) {
            RawDecoder.decodeFull(bytes, maxLongEdge = maxLongEdge)
        } ?: return null
        synchronized(rawImageCache) { rawImageCache[item.handle] = raw }
        return raw
    }


    private suspend fun rawBytesFor(p: PhotoItem): ByteArray? {
        val ctx = getApplication<Application>()
        val key = cacheKey(p)
        // cache disque d'abord
        withContext(Dispatchers.IO) { getRawBytes(key) }?.let { if (rawComplete(p, it.size.toLong())) return it }
        val bytes = link.fetchRawBytes(p.photo) ?: return null
        withContext(Dispatchers.IO) { storeRawCopy(this@GalleryViewModel, ctx, key, bytes) }
        return bytes
    }

    /** Décodage + rendu GL d'une photo RAW, décodée à `maxEdge * 2 - 1` au plus. null si JPEG /
     * décodeur absent / non décodable / pas de contexte GL / pas de mémoire. */
    private suspend fun renderedRawBitmap(item: PhotoItem, edit: EditState, maxEdge: Int): Bitmap? {
        if (item.photo.isJpeg || !RawDecoder.isAvailable()) return null
        val img = withContext(Dispatchers.Default) {
            // Out-of-memory while fetching or decoding becomes null, and any other failure is
            // rethrown. With maxEdge 2048 the decode bound is 4095.
            runCatching { rawBytesFor(item)?.let { RawDecoder.decode(it, maxEdge * 2 - 1) } }
                .getOrElse { if (it is OutOfMemoryError) null else throw it }
        } ?: return null
        // Renderers are built, used and released one at a time under glGate. release runs whether
        // or not the renderer became ready.
        return RawRenderer.glGate.withLock {
            val r = RawRenderer(img)
            if (!r.isReady) { r.release(); null }
            else try { r.render(toRawParams(edit)) } finally { r.release() }
        }?.let { withContext(Dispatchers.Default) { applyEditedBitmap(edit, it) } }
    }

    /** Source d'envoi. JPEG ou décodeur RAW absent : le bitmap plein (partagé, non possédé). RAW :
     * rendu d'abord à `maxEdge` puis, en cas d'échec, relancé à la moitié. */
    private suspend fun sourceForSend(item: PhotoItem, edit: EditState, maxEdge: Int): SendSource? {
        // un manque de mémoire pendant le chargement donne null au lieu d'un plantage
        suspend fun guarded(block: suspend () -> Bitmap?): Bitmap? =
            try { block() } catch (e: OutOfMemoryError) { null }

        if (item.photo.isJpeg || !RawDecoder.isAvailable()) {
            val bmp = guarded { loadFull(item).first } ?: return null
            // Not owned, so the caller must not recycle this bitmap.
            return SendSource(bmp, edit, false)
        }
        var bmp = guarded { renderedRawBitmap(item, edit, maxEdge) }
        if (bmp == null) {
            // The retry runs at half the edge (2048 becomes 1024), after asking for a collection
            // so the failed attempt's memory can be reclaimed.
            System.gc()
            bmp = guarded { renderedRawBitmap(item, edit, maxEdge / 2) }
        }
        if (bmp == null) return null
        return SendSource(bmp, edit.forRawExport(), true)
    }


    /**
     * Lazily assigns (then reuses) the [Claim] for a photo: UUID without
     * dashes. The first call stores the claim and publishes it through the
     * backend.
     */
    fun claimFor(handle: Int): Claim {
        // An existing claim is returned unchanged, so its id stays the same and later calls for
        // this handle don't publish again.
        claims.value[handle]?.let { return it }
        val claim = Claim(
            token = UUID.randomUUID().toString().replace("-", ""),
            photoHandle = handle,
            createdAtEpochMs = System.currentTimeMillis(),
        )
        claims.update { it + (handle to claim) }
        // Publishing runs in the background: the claim is stored and returned before it finishes,
        // and it stops if the view model is cleared.
        viewModelScope.launch { backend.publishClaim(claim) }
        return claim
    }

    /**
     * Prépare une photo pour un éditeur externe : le rendu final avec les
     * retouches de la photo (sans watermark), côté max 4096, est encodé en
     * JPEG qualité 95. null si la source est introuvable ou si l'export échoue.
     */
    suspend fun exportForExternalEdit(item: PhotoItem): File? = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        val src = sourceForSend(item, editFor(item) ?: EditState(), 4096) ?: return@withContext null
        try {
            val out = ImageExport.renderFinal(src.bmp, src.export, 4096)
            if (src.owned) src.bmp.recycle()
            // For example, "IMG_0012.JPG" becomes "lumen_IMG_0012.jpg"; a name without a dot is
            // kept whole.
            val file = ImageExport.encode(app, out, "lumen_${item.photo.name.substringBeforeLast('.')}.jpg", 95)
            out.recycle()
            file
        } catch (e: Throwable) { null }
    }

    /**
     * Prépare ce que l'utilisateur vient d'éditer dans l'outil externe pour la
     * boîte de partage : le watermark est appliqué puis le résultat est
     * ré-encodé (qualité 92). Sans watermark, le fichier est renvoyé tel quel.
     * null = erreur de décodage/encodage.
     */
    suspend fun prepareExternalForShare(file: File): File? = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        // Returns the input file itself, not a copy.
        val wm = watermark() ?: return@withContext file // pas de watermark : rien à incruster
        try {
            val bytes = file.readBytes()
            // Decoding to at most 4096 keeps memory close to the output size.
            val src = ImageDecode.sampled(bytes, 4096) ?: return@withContext null // décodé à résolution de sortie
            // L'orientation EXIF est appliquée au rendu en même temps que le watermark.
            val orientation = Exif.orientationDegrees(bytes) ?: 0
            val out = ImageExport.renderFinal(src, EditState(rotation = orientation),
                4096, wm.first, wm.second)
            src.recycle()
            // For example, "retouche_42.jpg" becomes "retouche_42_share.jpg".
            val shared = ImageExport.encode(app, out, file.nameWithoutExtension + "_share.jpg", 92)
            out.recycle()
            shared
        } catch (e: Throwable) { null }
    }

    /**
     * Reçoit l'image renvoyée par l'éditeur externe : copie le résultat dans le
     * cache (dossier « share ») sous un nom horodaté. null si l'URI ne peut pas
     * être ouverte ou si la copie échoue.
     */
    suspend fun importExternalEdit(uri: Uri): File? = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        try {
            val dir = File(app.cacheDir, "share").apply { mkdirs() }
            val file = File(dir, "retouche_${System.currentTimeMillis()}.jpg")
            app.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            } ?: return@withContext null
            file
        } catch (e: Throwable) { null }
    }

    /** Rendus ré-encodés d'une photo à envoyer. */
    private class Renditions(
        val uhd: File,
        val hd: File?,
        val preview: File,
        val social: File?,
        val w: Int,
        val h: Int,
    )

    /** Bitmap source à envoyer, avec l'édition à appliquer ; [owned] : à recycler après usage. */
    private class SendSource(
        val bmp: Bitmap,
        val export: EditState,
        val owned: Boolean,
    )

    // Édition à envoyer : celle de [edits], sinon celle enregistrée pour la photo, sinon [base].
    private fun editForSend(item: PhotoItem, edits: Map<Int, EditState>, base: EditState): EditState =
        edits[item.handle] ?: editFor(item) ?: base

    // Nom de base local : nom de la photo sans extension, suivi du handle en valeur absolue.
    private fun localBase(item: PhotoItem): String =
        item.photo.name.substringBeforeLast('.') + "-" + abs(item.handle)

    /**
     * Sortie d'une passe de ré-encodage à partir de [src] :
     * - [Renditions.uhd] : rendu final (éditions + watermark), côté max 4096, qualité 92.
     * - [Renditions.hd] : 2048, q88, ou null si l'image n'a pas été réduite.
     * - [Renditions.preview] : 1600, q82 avec la protection anti-copie.
     * - [Renditions.social] : 1600, q85 sans protection, seulement si [paid] (null sinon).
     */
    private fun renditions(
        src: SendSource,
        baseName: String,
        wm: Pair<Bitmap, WatermarkConfig>?,
        protect: String?,
        protectLogo: Bitmap?,
        paid: Boolean,
    ): Renditions {
        val app = getApplication<Application>()
        val full = ImageExport.renderFinal(src.bmp, src.export, 4096, wm?.first, wm?.second)
        // Once full is rendered the source is no longer needed; a bitmap that isn't owned is left
        // to its owner.
        if (src.owned) src.bmp.recycle()
        try {
            val uhd = ImageExport.encode(app, full, "uhd_$baseName.jpg", 92)
            val hdBmp = ImageExport.downscale(full, 2048)
            // When downscale returns full itself because the image already fits in 2048, no HD
            // file is written and hd is null.
            val hd = if (hdBmp !== full) ImageExport.encode(app, hdBmp, "hd_$baseName.jpg", 88) else null
            val prevBmp = ImageExport.downscale(hdBmp, 1600)
            val protectedBmp = ImageExport.withProtection(prevBmp, protect, protectLogo)
            val preview = ImageExport.encode(app, protectedBmp, "prev_$baseName.jpg", 82)
            // Social is encoded from prevBmp, not protectedBmp, so it has no protection, and it
            // must be written before prevBmp is recycled below.
            val social = if (paid) ImageExport.encode(app, prevBmp, "soc_$baseName.jpg", 85) else null
            // Recycled only when distinct from its source: downscale and withProtection may return
            // their input, which the following lines or the finally block still use.
            if (protectedBmp !== prevBmp) protectedBmp.recycle()
            if (prevBmp !== hdBmp) prevBmp.recycle()
            if (hdBmp !== full) hdBmp.recycle()
            // Width and height are read here, before the finally block recycles full.
            return Renditions(uhd, hd, preview, social, full.width, full.height)
        } finally {
            // full is recycled even when an encode step throws.
            full.recycle()
        }
    }

    private var wmCache: Pair<String, Bitmap>? = null
    /** Wasserzeichen MIT Konfiguration — null wenn nicht aktiv. */
    private fun watermark(): Pair<Bitmap, WatermarkConfig>? {
        // A missing project, settings or watermark means no watermark, and so does a disabled one
        // or one without a logo.
        val wm = _currentProject.value?.settings?.watermark ?: return null
        if (!wm.enabled) return null
        val uri = wm.logoUri ?: return null
        // Bei Dateipfaden gehört der Änderungszeitpunkt zum Cache-Schlüssel.
        val key = if (uri.startsWith("/")) "$uri@${File(uri).lastModified()}" else uri
        val hit = wmCache
        // A failed decode returns null without touching wmCache, so the next call tries again. A
        // successful decode under a new key replaces the single cached entry.
        val cached = if (hit != null && hit.first == key) hit.second
        else runCatching {
            if (uri.startsWith("/")) BitmapFactory.decodeFile(uri)
            else getApplication<Application>().contentResolver.openInputStream(Uri.parse(uri))
                ?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()?.also { wmCache = key to it } ?: return null
        return cached to wm
    }

    // ── Versandaufbereitung ────────────────

    /** Geladenes Profil-Logo, nach URI gecacht. */
    private var protectLogoCache: Pair<String, Bitmap>? = null
    private fun protectionLogoBitmap(prof: PhotographerProfile): Bitmap? {
        val uri = prof.logoUri ?: return null
        // Keyed by URI alone, unlike the watermark cache, so the first bitmap decoded for a URI is
        // reused for as long as that URI stays the same.
        protectLogoCache?.let { (k, bmp) -> if (k == uri) return bmp }
        val b = runCatching {
            if (uri.startsWith("/")) BitmapFactory.decodeFile(uri)
            else getApplication<Application>().contentResolver.openInputStream(Uri.parse(uri))
                ?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull() ?: return null
        protectLogoCache = uri to b
        return b
    }
    /** Schutzzeichen für den Versand: bei NON_COMMERCIAL keines, bei LOGO das Profil-Logo
     *  (falls ladbar), sonst der Markenname bzw. ein Standardname, wenn dieser leer ist. */
    private fun protectionMark(prof: PhotographerProfile, rights: RightsMode): Pair<String?, Bitmap?> {
        if (rights == RightsMode.NON_COMMERCIAL) return null to null
        if (prof.protectionMark == ProtectionMark.LOGO) {
            // If the logo cannot be loaded, this falls through to the text mark instead of sending
            // no mark.
            protectionLogoBitmap(prof)?.let { return null to it }
        }
        return prof.brandName.ifBlank { "VESTRA" } to null
    }

    /**
     * This is a one-item list, so the photo keeps its own file name, and it has no per-photo
     * edits.
     */
    suspend fun prepareOriginal(
        item: PhotoItem,
        maxEdge: Int = 4096,
        quality: Int = 92,
    ): PreparedSend = prepareRetouchedPerPhoto(listOf(item), emptyMap(), EditState(), maxEdge, quality)

    /**
     * Rendert jedes Foto mit seiner Retusche und dem aktiven Wasserzeichen und speichert
     * es als JPEG; nicht ladbare Quellen werden als Fehlschlag gezählt.
     */
    suspend fun prepareRetouchedPerPhoto(
        list: List<PhotoItem>,
        edits: Map<Int, EditState>,
        base: EditState,
        maxEdge: Int = 4096,
        quality: Int = 92,
    ): PreparedSend = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because decoding, rendering and writing files block.
        val app = getApplication<Application>()
        val wm = watermark()
        var failed = 0
        // Only a missing source raises failed. A render or encode exception just leaves that photo
        // out of files.
        val files = list.mapNotNull { item ->
            val src = sourceForSend(item, editForSend(item, edits, base), 4096)
            if (src == null) {
                failed++
                null
            } else runCatching {
                val out = ImageExport.renderFinal(src.bmp, src.export, maxEdge, wm?.first, wm?.second)
                // Only owned bitmaps are recycled, because non-owned ones must stay usable after
                // this send.
                if (src.owned) src.bmp.recycle()
                // Einzelfoto behält seinen Namen, mehrere bekommen den lokalen Basisnamen.
                val name = if (list.size == 1) item.photo.name.substringBeforeLast('.')
                else localBase(item)
                // For a single photo "IMG_001.jpg" this becomes "IMG_001_vestra.jpg".
                val file = ImageExport.encode(app, out, "${name}_vestra.jpg", quality)
                out.recycle()
                file
            }.getOrNull()
        }
        PreparedSend(files, failed)
    }

    /** Lieferung mit einer gemeinsamen Retusche für alle Fotos. */
    suspend fun createDelivery(
        list: List<PhotoItem>,
        edit: EditState = EditState(),
    ): Result<DeliveryResult> = createDeliveryPerPhoto(list, emptyMap(), edit)

    enum class DeliveryPhase {
        /** Photo source → renditions JPEG sur l'appareil. */
        PREP,

        /** Envoi des renditions vers le backend. */
        SEND
    }

    data class DeliveryProgress(val done: Int, val total: Int, val phase: DeliveryPhase)

    data class PreparedSend(val files: List<File>, val rawMissing: Int)

    /** Crée une galerie de LIVRAISON GROUPÉE à partir d'une liste de photos. */
    suspend fun createDeliveryPerPhoto(list: List<PhotoItem>, edits: Map<Int, EditState>, base: EditState): Result<DeliveryResult> {
        // The access check runs before any configuration or list check, and its result is returned
        // as is.
        accessGate()?.let { return it }
        val cfg = _backendCfg.value
        if (!cfg.isConfigured()) return Result.failure(IllegalStateException(rstr(R.string.gvm_configure_supabase)))
        if (list.isEmpty()) return Result.failure(IllegalStateException(rstr(R.string.gvm_no_photo_selected)))
        val r = runCatching {
            withContext(Dispatchers.IO) {
                val prof = _profile.value
                val proj = _currentProject.value
                val settings = proj?.settings
                // With no project, WATERMARK_PREVIEW applies. Only NON_COMMERCIAL turns off paid
                // renditions.
                val rights = settings?.rights ?: RightsMode.WATERMARK_PREVIEW
                val paid = rights != RightsMode.NON_COMMERCIAL
                // Le mode de droits du projet choisit la marque de protection.
                val (protect, protectLogo) = protectionMark(prof, rights)
                val wm = watermark()

                val uploads = ArrayList<DeliveryPhotoUpload>()
                var manquees = 0
                list.forEachIndexed { i, item ->
                    // Édition de cette photo, à défaut l'édition de base.
                    val edit = editForSend(item, edits = edits, base = base)
                    // Source haute réso ; si absente on saute la photo.
                    val src = sourceForSend(item, edit = edit, maxEdge = 4096)
                    if (src == null) {
                        manquees++
                        _deliveryProgress.value = DeliveryProgress(i + 1, list.size, DeliveryPhase.PREP)
                        return@forEachIndexed
                    }
                    val baseName = localBase(item)
                    // A rendition error drops only this photo, and it is counted in neither
                    // uploads nor manquees.
                    val r = runCatching { renditions(src = src, baseName = baseName, wm = wm, protect = protect, protectLogo = protectLogo, paid = paid) }.getOrNull()
                    // sortIndex keeps the position in the full list, so skipped photos leave gaps.
                    // The name always ends in .jpg, for example "IMG_01.CR2" becomes "IMG_01.jpg".
                    if (r != null) uploads.add(DeliveryPhotoUpload(originalName = item.photo.name.substringBeforeLast('.') + ".jpg", sortIndex = i, width = r.w, height = r.h, previewFile = r.preview, hdFile = r.hd, highResFile = r.uhd, socialFile = r.social))
                    // Progression mise à jour après le traitement de la photo.
                    _deliveryProgress.value = DeliveryProgress(i + 1, list.size, DeliveryPhase.PREP)
                }
                // Missing sources take priority in the message. Otherwise every photo failed at
                // the rendition step.
                if (uploads.isEmpty()) throw IllegalStateException(if (manquees > 0) rplural(R.plurals.send_raw_missing, manquees) else rstr(R.string.gvm_no_usable_photo))
                val gw = SupabaseDeliveryBackend(cfg)
                // A publish failure is rethrown and turned into the returned failure, so markSent
                // and recordDelivery run only after a successful publish.
                val res = gw.publish(buildPhotographerJson(prof), buildDeliveryJson(project = proj, settings = settings, prof = prof, rights = rights), uploads, _authSession.value.accessToken) { done, total -> _deliveryProgress.value = DeliveryProgress(done, total, DeliveryPhase.SEND) }.fold(onSuccess = { pub ->
                    // Ajoute au résultat les comptes de la préparation locale.
                    pub.copy(requested = list.size, delivered = uploads.size, rawMissing = manquees)
                }, onFailure = { throw it })
                markSent(list)
                val coverName = list.firstOrNull()?.photo?.name ?: ""
                recordDelivery(project = proj, r = res, count = uploads.size, coverName = coverName, coverFile = uploads.firstOrNull()?.previewFile)
                res
            }
        }
        // Runs on success and failure alike, because runCatching also catches the rethrown publish
        // error, so the progress bar is always cleared.
        _deliveryProgress.value = null
        return r
    }

    /** Publie une livraison à partir de fichiers externes ; les fichiers illisibles sont ignorés. */
    suspend fun createDeliveryFromFiles(files: List<File>): Result<DeliveryResult> {
        /**
         * A denied access returns its own failure before configuration or input checks run.
         */
        accessGate()?.let { return it }
        val cfg = _backendCfg.value
        if (!cfg.isConfigured) {
            return Result.failure(IllegalStateException(rstr(com.ellatra.app.R.string.gvm_configure_supabase)))
        }
        if (files.isEmpty()) {
            return Result.failure(IllegalStateException(rstr(com.ellatra.app.R.string.gvm_no_photo)))
        }
        return runCatching {
            // File reads, decoding and publishing all stay off the main thread.
            withContext(Dispatchers.IO) {
                val prof = _profile.value
                val project = _currentProject.value
                val settings = project?.settings
                // Without an open project the delivery defaults to watermarked previews.
                val rights = settings?.rights ?: RightsMode.WATERMARK_PREVIEW
                val (protect, protectLogo) = protectionMark(prof, rights)
                val wm = watermark()
                // Both WATERMARK_PREVIEW and LICENSE_SALE count as paid. buildDeliveryJson derives
                // protect_watermark from the same test.
                val paid = rights != RightsMode.NON_COMMERCIAL
                val uploads = ArrayList<DeliveryPhotoUpload>()
                files.forEachIndexed { i, file ->
                    val bytes = file.readBytes()
                    // Files that cannot be decoded are skipped silently rather than failing the
                    // whole delivery.
                    val bmp = ImageDecode.sampled(bytes, 4096) ?: return@forEachIndexed
                    // With no EXIF orientation the image is sent unrotated.
                    val rotation = Exif.orientationDegrees(bytes) ?: 0
                    // A failed rendition drops only that file. `i` keeps its original index, so
                    // the uploaded photos can have gaps in their order numbers.
                    val r = runCatching {
                        renditions(
                            SendSource(bmp, EditState(rotation = rotation), true),
                            "ext_${i}_${file.nameWithoutExtension}", wm, protect, protectLogo, paid
                        )
                    }.getOrNull()
                    if (r != null) {
                        uploads.add(
                            DeliveryPhotoUpload(
                                file.nameWithoutExtension + ".jpg", i, r.w, r.h,
                                r.preview, r.uhd, r.hd, r.social
                            )
                        )
                    }
                }
                // This fails only when every input file was skipped, so a partial batch still
                // publishes.
                check(uploads.isNotEmpty()) { rstr(com.ellatra.app.R.string.gvm_file_unreadable) }
                val publisher = SupabaseDeliveryBackend(cfg)
                val photographer = buildPhotographerJson(prof)
                val delivery = buildDeliveryJson(project, settings, prof, rights)
                val result = publisher.publish(
                    photographer, delivery, uploads, _authSession.value.accessToken
                ).getOrThrow()
                recordDelivery(project, result, uploads.size, files.first().name, uploads.firstOrNull()?.previewFile)
                result
            }
        }
    }

    private fun buildPhotographerJson(p: PhotographerProfile): JSONObject {
        val o = JSONObject()
        o.put("display_name", p.displayName)
        o.put("brand_name", p.brandName)
        o.put("email", p.email)
        o.put("socials", JSONArray().apply {
            for (social in p.socials) {
                put(JSONObject().apply {
                    put("platform", social.platform.name.lowercase())
                    put("handle", social.handle)
                })
            }
        })
        o.put("business_status", p.status.name.lowercase())
        o.put("billing", JSONObject().apply {
            put("name", p.billing.name)
            put("siret", p.billing.siret)
            put("address", p.billing.address)
            put("vat", p.billing.vat)
            put("vat_rate", p.billing.vatRate)
        })
        o.put("paypal_email", p.payment.paypalEmail)
        // Whole euros become cents, e.g. 15 becomes 1500.
        o.put("default_price_cents", p.defaultPricePerPhoto * 100)
        o.put("currency", "eur")
        return o
    }

    private fun buildDeliveryJson(
        project: Project?,
        settings: ProjectSettings?,
        prof: PhotographerProfile,
        rights: RightsMode,
    ): JSONObject {
        val mode = when (rights) {
            RightsMode.NON_COMMERCIAL -> "non_commercial"
            RightsMode.WATERMARK_PREVIEW -> "watermark_preview"
            RightsMode.LICENSE_SALE -> "license_sale"
        }
        // The project price overrides the profile default. Prices are whole euros sent as cents,
        // e.g. 12 becomes 1200.
        val priceCents = (settings?.pricePerPhoto ?: prof.defaultPricePerPhoto) * 100
        val o = JSONObject()
        // Without a project these keys are still sent, holding empty strings.
        o.put("project_name", project?.name ?: "")
        o.put("event_date", project?.dateLabel ?: "")
        o.put("place", project?.place ?: "")
        o.put("rights_mode", mode)
        o.put("price_cents", priceCents)
        o.put("currency", "eur")
        o.put("protect_watermark", rights != RightsMode.NON_COMMERCIAL)
        // Any theme other than NIGHT is sent as "day".
        o.put("theme", if (prof.theme == ThemeMode.NIGHT) "night" else "day")
        return o
    }

    /** Partage des fichiers vers une application : remerciements + réseaux sociaux du photographe. */
    suspend fun shareFilesTo(files: List<File>, packageName: String): Boolean {
        // A blank project name is treated like no project and selects the generic share texts.
        val proj = _currentProject.value?.name?.takeIf { it.isNotBlank() }
        val p = _profile.value
        // A blank brand name falls back to a fixed studio name in the subject and message.
        val b = p.brandName.ifBlank { "Atelier Nord" }
        val subject = if (proj != null) rstr(com.ellatra.app.R.string.gvm_share_subject_project, b, proj)
            else rstr(com.ellatra.app.R.string.gvm_share_subject, b)
        val s = StringBuilder()
        s.append(if (proj != null) rstr(com.ellatra.app.R.string.gvm_share_thanks_project, b, proj) else rstr(com.ellatra.app.R.string.gvm_share_thanks, b)); s.append("\n\n")
        s.append(rstr(com.ellatra.app.R.string.gvm_share_follow)).append("\n")
        if (p.socials.isEmpty()) s.append(rstr(com.ellatra.app.R.string.gvm_share_add_socials)).append("\n")
        else p.socials.forEach { s.append("· ${it.platform.label} : ${it.handle}\n") }
        s.append("\n").append(rstr(com.ellatra.app.R.string.gvm_share_bye))
        return Sharing.shareFilesTo(getApplication<Application>(), files, packageName, subject, s.toString())
    }

    fun editPresetForNewPhoto(): EditState? = editPreset

    /** Retient le look courant (sans rotation ni recadrage) pour les photos suivantes du projet. */
    fun rememberEditLook(edit: EditState) {
        // Geometry is reset so later photos take the colours and tone but not this photo's crop,
        // rotation or straightening.
        val look = edit.copy(
            rotation = 0,
            crop = CropAspect.LIBRE,
            zoom = 1f,
            panX = 0f,
            panY = 0f,
            straighten = 0f,
        )
        editPreset = look
        // The look is persisted per project only when a project is open. Otherwise it lasts only
        // as long as this ViewModel.
        _currentProject.value?.let { LookStore.save(getApplication<Application>(), it.id, look) }
    }

    /** Enregistre un rendu préréglé persistant. */
    fun saveRendu(name: String, edit: EditState) {
        // Blank names are ignored and never reach the store.
        if (name.isBlank()) return
        _rendus.value = PresetStore.add(getApplication<Application>(), name, edit)
    }
    /** Supprime une rendition préréglée. */
    fun deleteRendu(name: String) {
        _rendus.value = PresetStore.remove(getApplication<Application>(), name)
    }

    fun toggleSelection(handle: Int) {
        // Selecting an already selected handle removes it.
        _selection.update { if (handle in it) it - handle else it + handle }
    }

    fun clearSelection() {
        _selection.value = emptySet()
    }

    fun usedStorage(): Long = Storage.usedBytes(getApplication<Application>())

    /** Vide le cache mémoire puis le stockage local ; renvoie le résultat du nettoyage. */
    fun freeStorage(): Long {
        // The cache is access-ordered, so even a read reorders it. Every access must hold this
        // same lock, or a concurrent get can corrupt the map while it is being cleared.
        synchronized(fullCache) {
            fullCache.clear()
        }
        return Storage.clear(getApplication<Application>())
    }

    override fun onCleared() {
        // Stops the camera link when the ViewModel is destroyed.
        link.stop()
    }


    // —— Projets : création, édition, copie, suppression, couverture ——

    /** Crée un projet vide, l'enregistre et l'ouvre. Un nom ou une date vides prennent un libellé par défaut. */
    fun createProject(name: String, date: String, location: String, client: String, settings: ProjectSettings) {
        // The id carries the creation time, which the project list uses to sort undated projects.
        val project = Project(
            id = "p${System.currentTimeMillis()}",
            name = name.ifBlank { rstr(R.string.gvm_project_default) },
            dateLabel = date.ifBlank { rstr(R.string.gvm_today) },
            photoCount = 0,
            delivered = false,
            place = location,
            client = client,
            settings = settings,
        )
        _projects.value = _projects.value + project
        persistProjects()
        keepWatermarkLogo(project)
        openProject(project)
    }

    /** Remplace le projet de même id (réglages compris) et l'enregistre. */
    fun updateProject(project: Project) {
        changeProject(project.id) { project }
        keepWatermarkLogo(project)
    }

    /**
     * Nouveau projet avec les réglages, le lieu et le client de [projectId], sans photos ni
     * couverture, ajouté à la liste. null si le projet n'existe pas.
     */
    fun duplicateProject(projectId: String): Project? {
        val src = _projects.value.firstOrNull { it.id == projectId } ?: return null
        val copy = src.copy(
            id = "p${System.currentTimeMillis()}",
            name = src.name + rstr(R.string.gvm_copy_suffix),
            photoCount = 0,
            delivered = false,
            coverUri = null,
        )
        _projects.value = _projects.value + copy
        persistProjects()
        return copy
    }

    /** Retire le projet de la liste et efface ses fichiers locaux ; ouvert, il est refermé. */
    fun deleteProject(projectId: String) {
        _projects.value = _projects.value.filterNot { it.id == projectId }
        if (_currentProject.value?.id == projectId) _currentProject.value = null
        persistProjects()
        viewModelScope.launch(Dispatchers.IO) { deleteProjectFiles(getApplication(), projectId) }
    }

    /** L'image choisie est copiée dans covers/<id>.jpg, qui devient la couverture du projet. */
    fun setProjectCover(projectId: String, uri: Uri?) {
        viewModelScope.launch {
            // A failed copy keeps the current cover; a null uri removes it.
            val path = uri?.let { copyToInternal(it, "covers", "$projectId.jpg") ?: return@launch }
            changeProject(projectId) { it.copy(coverUri = path) }
        }
    }

    /** Le nombre de photos d'un projet : ses originaux gardés sur le téléphone ; enregistré s'il change. Compté une fois par import, non par photo. */
    internal suspend fun recountPhotos() {
        val app = getApplication<Application>()
        val counts = withContext(Dispatchers.IO) { _projects.value.associate { it.id to RawCache.count(app, it.id) } }
        counts.forEach { (id, n) ->
            if (_projects.value.firstOrNull { it.id == id }?.photoCount != n) changeProject(id) { it.copy(photoCount = n) }
        }
    }

    /** Applique [change] au projet [projectId], l'enregistre, et met à jour le projet ouvert s'il s'agit de lui. */
    private fun changeProject(projectId: String, change: (Project) -> Project) {
        val updated = _projects.value.firstOrNull { it.id == projectId }?.let(change) ?: return
        _projects.value = _projects.value.map { if (it.id == projectId) updated else it }
        if (_currentProject.value?.id == projectId) _currentProject.value = updated
        persistProjects()
    }

    // Comme le logo du profil : un logo de filigrane content:// est copié dans logos/<id>.png,
    // puis le projet pointe vers cette copie stable.
    private fun keepWatermarkLogo(project: Project) {
        val logo = project.settings.watermark.logoUri
        if (logo == null || !logo.startsWith("content:")) return
        viewModelScope.launch {
            val stable = copyToInternal(Uri.parse(logo), "logos", "${project.id}.png") ?: return@launch
            changeProject(project.id) { it.copy(settings = it.settings.copy(watermark = it.settings.watermark.copy(logoUri = stable))) }
        }
    }

    /** Aperçu de grille de la photo avec sa retouche enregistrée ; null sans copie locale. */
    suspend fun loadEditPreview(photo: CapturedPhoto): Bitmap? {
        val item = PhotoItem(photo, TriageState())
        val base = gridPreview(item) ?: return null
        val edit = editFor(item) ?: return base
        // A failed render shows the unedited preview.
        return withContext(Dispatchers.Default) {
            runCatching { ImageExport.renderFinal(base, edit, 720) }.getOrNull()?.also { base.recycle() }
        } ?: base
    }
}
