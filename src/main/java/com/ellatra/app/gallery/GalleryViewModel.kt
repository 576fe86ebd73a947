package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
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
import com.ellatra.app.data.DeliveryRecord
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
import com.ellatra.app.domain.Claim
import com.ellatra.app.domain.GalleryFilter
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.Project
import com.ellatra.app.domain.TriageState
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.FlashEngine
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GalleryViewModel(app: Application) : AndroidViewModel(app) {

    private var editSaveJob: Job? = null
    private var importJob: Job? = null
    private var protectLogoCache: Pair<String, Bitmap>? = null
    private var wmCache: Pair<String, Bitmap>? = null

    // —— Branchement USB (raccordement) ——
    private val link = CameraLink(app)
    private val backend = LocalClaimBackend()
    private val _backendCfg = MutableStateFlow(BackendStore.load(app))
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
        FlashEngine.init(app)
    }

    private fun rstr(id: Int, vararg a: Any): String = getApplication<Application>().getString(id, *a)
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
    val selectedCard: StateFlow<Int> = link.selectedCard
    fun selectCard(id: Int) { link.selectCard(id) }

    // —— Projets ——
    private val _projects = MutableStateFlow(ProjectStore.load(app))
    val projects: StateFlow<List<Project>> = _projects.asStateFlow()
    // Le projet ouvert : au démarrage, le dernier de la liste.
    private val _currentProject = MutableStateFlow<Project?>(_projects.value.lastOrNull())
    val currentProject: StateFlow<Project?> = _currentProject.asStateFlow()

    fun openProject(project: Project) {
        _currentProject.value = project
        // This reloads the look for the newly opened project, so edits use that project's preset.
        editPreset = LookStore.load(getApplication(), project.id)
        loadOfflinePhotos(project.id)
    }

    /** Charge les photos archivées du projet et les marque comme enregistrées. */
    private fun loadOfflinePhotos(projectId: String) {
        // The store reads run on Dispatchers.IO. Results reach the UI only through the StateFlows.
        viewModelScope.launch(Dispatchers.IO) {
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
            // This replaces the previous project's list wholesale, while savedHandles only grows,
            // so handles marked by an earlier project stay marked.
            _offlinePhotos.value = photos
            if (photos.isNotEmpty()) {
                // Marking archived handles as saved is what lets them pass the ARCHIVE media
                // filter in visible.
                _savedHandles.update { s -> s + photos.map { it.handle } }
            }
        }
    }

    private val _offlinePhotos = MutableStateFlow<List<CapturedPhoto>>(emptyList())
    private val _profile = MutableStateFlow(ProfileStore.load(app))
    val profile: StateFlow<PhotographerProfile> = _profile.asStateFlow()
    private val _appRole = MutableStateFlow(SessionStore.loadRole(app))
    val appRole: StateFlow<AppRole> = _appRole.asStateFlow()
    private val _authSession = MutableStateFlow(SessionStore.loadSession(app))
    val authSession: StateFlow<AuthSession> = _authSession.asStateFlow()
    private val _access = MutableStateFlow(AccessStatus())
    val access: StateFlow<AccessStatus> = _access.asStateFlow()

    init {
        refreshSessionQuietly()
        viewModelScope.launch {
            // Suit la liste des photos de la caméra pendant toute la vie du ViewModel.
            link.photos.collect { }
        }
    }

    // —— Galerie : état de revue des photos ——————————————————
    private val claims = MutableStateFlow<Map<Int, Claim>>(emptyMap())

    private val _selection = MutableStateFlow<Set<Int>>(emptySet())   // handles PTP sélectionnés
    val selection: StateFlow<Set<Int>> = _selection.asStateFlow()

    private val _sentHandles = MutableStateFlow<Set<Int>>(emptySet())
    val sentHandles: StateFlow<Set<Int>> = _sentHandles.asStateFlow()
    private val _deliveries = MutableStateFlow(DeliveryStore.load(app))
    val deliveries: StateFlow<List<DeliveryRecord>> = _deliveries.asStateFlow()

    private val _savedHandles = MutableStateFlow<Set<Int>>(emptySet())  // déjà enregistrés via l'appli
    val savedHandles: StateFlow<Set<Int>> = _savedHandles.asStateFlow()
    private val _savedScanning = MutableStateFlow(false)
    val savedScanning: StateFlow<Boolean> = _savedScanning.asStateFlow()

    private val triage = MutableStateFlow<Map<Int, TriageState>>(emptyMap())

    private val _filter = MutableStateFlow(GalleryFilter.ALL)
    val filter: StateFlow<GalleryFilter> = _filter.asStateFlow()

    private val _mediaMode = MutableStateFlow(MediaMode.TOUT)
    val mediaMode: StateFlow<MediaMode> = _mediaMode.asStateFlow()

    /** Photos affichées : session d'abord, puis archive. */
    val items: StateFlow<List<PhotoItem>> =
        combine(link.photos, _offlinePhotos, triage) { live, offline, t ->
            live.map { PhotoItem(it, t[it.handle]) } +
                offline.map { PhotoItem(it, t[it.handle]) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Photos retirées de l'affichage, sans toucher à savedHandles.
    private val _hiddenHandles = MutableStateFlow<Set<Int>>(emptySet())
    val hiddenHandles: StateFlow<Set<Int>> = _hiddenHandles.asStateFlow()

    /**
     * Both this and items start collecting at construction (Eagerly), so every flow they combine
     * must be declared above them. A source moved below would still be null when combine reads it.
     * Hidden handles are always dropped. ARCHIVE keeps only saved handles, SESSION only unsaved
     * ones, and TOUT keeps both.
     */
    val visible: StateFlow<List<PhotoItem>> =
        combine(items, _filter, _mediaMode, _savedHandles, _hiddenHandles) { all, f, media, saved, hidden ->
            all.filter { item ->
                val handle = item.photo.handle
                handle !in hidden &&
                    (f != GalleryFilter.FLAGGED || item.isFlagged) &&
                    (media != MediaMode.ARCHIVE || handle in saved) &&
                    (media != MediaMode.SESSION || handle !in saved)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Bitmaps plein format, cache LRU en mémoire.
    private val fullCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        // Sizes are counted in bytes, so maxMemory / 8 is a byte budget: a 256 MiB heap gives 32
        // MiB here.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    // Octets des images RAW, cache LRU en mémoire.
    private val rawImageCache = object : LruCache<String, ByteArray>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        // This uses the same byte budget as fullCache, so the two caches together may hold up to a
        // quarter of the heap.
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }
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

    private val _importProgress = MutableStateFlow<ImportProgress?>(null)
    val importProgress: StateFlow<ImportProgress?> = _importProgress.asStateFlow()
    private val _importReport = MutableStateFlow<String?>(null)
    val importReport: StateFlow<String?> = _importReport.asStateFlow()
    private val _cacheWarning = MutableStateFlow<String?>(null)
    val cacheWarning: StateFlow<String?> = _cacheWarning.asStateFlow()

    // Réglages d'édition enregistrés pour le projet ouvert.
    private var editPreset: EditState? = _currentProject.value
        ?.let { LookStore.load(getApplication(), it.id) }
        ?: EditState()
    private val _rendus = MutableStateFlow(PresetStore.load(app))
    val rendus: StateFlow<List<SavedRendu>> = _rendus.asStateFlow()
}
