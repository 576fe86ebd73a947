package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.ellatra.app.camera.CameraLink
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.BackendConfig
import com.ellatra.app.data.DeliveryPhotoUpload
import com.ellatra.app.data.DeliveryResult
import com.ellatra.app.data.LocalClaimBackend
import com.ellatra.app.data.LookStore
import com.ellatra.app.data.PresetStore
import com.ellatra.app.data.SavedRendu
import com.ellatra.app.data.SupabaseDeliveryBackend
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.Project
import com.ellatra.app.domain.ProjectSettings
import com.ellatra.app.domain.RightsMode
import com.ellatra.app.domain.ThemeMode
import com.ellatra.app.edit.CropAspect
import com.ellatra.app.edit.EditState
import com.ellatra.app.util.Exif
import com.ellatra.app.util.ImageDecode
import com.ellatra.app.util.Sharing
import com.ellatra.app.util.Storage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * ViewModel de la galerie : cache plein écran, sélection, et zone de
 * transit (EditState) entre l'éditeur et la caméra.
 */
class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    /** Phases d'une livraison, exposées à l'UI. */
    enum class DeliveryPhase { PREP, SEND }

    private val backend = LocalClaimBackend(application)
    /** Configuration du backend de publication (Supabase). */
    private val _backendCfg = MutableStateFlow<BackendConfig>(BackendConfig.from(application))
    private val _currentProject = MutableStateFlow<Project?>(null)
    private val _profile = MutableStateFlow<PhotographerProfile>(com.ellatra.app.domain.ProfileStore.load(application))
    private val _authSession = MutableStateFlow<AuthSession>(AuthSession.load(application))
    val link: CameraLink = CameraLink(application, backend.folderUri)

    /** Cache plein écran d'octets décodés. */
    internal val fullCache = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {}

    private val _selection = MutableStateFlow<Set<Int>>(emptySet())
    private var editPreset: EditState? = null

    /** Rendus préréglés enregistrés. */
    private val _rendus = MutableStateFlow<List<SavedRendu>>(PresetStore.load(application))
    val rendus: StateFlow<List<SavedRendu>> = _rendus

    /** Fichiers produits pour une photo : 4K, HD et réseaux sociaux optionnels, aperçu toujours présent. */
    private class Renditions(
        val uhd: File,
        val hd: File?,
        val preview: File,
        val social: File?,
        val w: Int,
        val h: Int,
    )

    /** Image source d'un envoi et réglages d'export à lui appliquer. */
    private class SendSource(
        val bmp: Bitmap,
        val export: EditState,
        val owned: Boolean,
    )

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
                getApplication<Application>()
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
            cropAspect = CropAspect.LIBRE,
            cropZoom = 1f,
            cropOffsetX = 0f,
            cropOffsetY = 0f,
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

}
