package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.ellatra.app.R
import com.ellatra.app.camera.LinkState
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.BackendConfig
import com.ellatra.app.data.DeliveryPhotoUpload
import com.ellatra.app.data.DeliveryResult
import com.ellatra.app.data.LocalClaimBackend
import com.ellatra.app.data.SupabaseDeliveryBackend
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.Project
import com.ellatra.app.domain.RightsMode
import com.ellatra.app.edit.EditState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class GalleryViewModel(application: Application) : AndroidViewModel(application) {
    private val backend = LocalClaimBackend(application)

    /** Réglages backend. */
    internal val _backendCfg = kotlinx.coroutines.flow.MutableStateFlow(BackendConfig.load(application))

    private val _deliveryProgress = kotlinx.coroutines.flow.MutableStateFlow<DeliveryProgress?>(null)

    enum class DeliveryPhase {
        /** Photo source → renditions JPEG sur l'appareil. */
        PREP,

        /** Envoi des renditions vers le backend. */
        SEND
    }

    private val state: StateFlow<LinkState> = backend.state
    internal val _currentProject = MutableStateFlow<Project?>(null)
    private val _profile = MutableStateFlow(PhotographerProfile())
    /** Identité photographe. */
    val profile: StateFlow<PhotographerProfile> = _profile
    /** Session d'auth (Supabase). Son token sert à publier vers le backend. */
    private val _authSession = MutableStateFlow<AuthSession>(com.ellatra.app.data.AccountAuth.load(application))

    private class SendSource(val bmp: Bitmap, val export: EditState, val owned: Boolean)

    private class Renditions(
        val uhd: File,
        val hd: File?,
        val preview: File,
        val social: File?,
        val w: Int,
        val h: Int
    )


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
                val s = proj?.settings
                // With no project, WATERMARK_PREVIEW applies. Only NON_COMMERCIAL turns off paid
                // renditions.
                val rights = s?.rights ?: RightsMode.WATERMARK_PREVIEW
                val paid = rights != RightsMode.NON_COMMERCIAL
                // Le mode de droits du projet choisit la marque de protection.
                val (protect, protectLogo) = protectionMark(prof, rights)
                val wm = watermark()

                val uploads = ArrayList<DeliveryPhotoUpload>()
                var manquees = 0
                list.forEachIndexed { i, ci ->
                    // Édition de cette photo, à défaut l'édition de base.
                    val fe = editForSend(ci, edits = edits, base = base)
                    // Source haute réso ; si absente on saute la photo.
                    val src = sourceForSend(ci, edit = fe, maxEdge = 4096)
                    if (src == null) {
                        manquees++
                        _deliveryProgress.value = DeliveryProgress(i + 1, list.size, DeliveryPhase.PREP)
                        return@forEachIndexed
                    }
                    val n = localBase(ci)
                    // A rendition error drops only this photo, and it is counted in neither
                    // uploads nor manquees.
                    val r = runCatching { renditions(src = src, n = n, wm = wm, protect = protect, protectLogo = protectLogo, paid = paid) }.getOrNull()
                    // sortIndex keeps the position in the full list, so skipped photos leave gaps.
                    // The name always ends in .jpg, for example "IMG_01.CR2" becomes "IMG_01.jpg".
                    if (r != null) uploads.add(DeliveryPhotoUpload(originalName = ci.photo.name.substringBeforeLast('.') + ".jpg", sortIndex = i, width = r.w, height = r.h, previewFile = r.preview, hdFile = r.hd, highResFile = r.uhd, socialFile = r.social))
                    // Progression mise à jour après le traitement de la photo.
                    _deliveryProgress.value = DeliveryProgress(i + 1, list.size, DeliveryPhase.PREP)
                }
                // Missing sources take priority in the message. Otherwise every photo failed at
                // the rendition step.
                if (uploads.isEmpty()) throw IllegalStateException(if (manquees > 0) rplural(R.plurals.send_raw_missing, manquees) else rstr(R.string.gvm_no_usable_photo))
                val gw = SupabaseDeliveryBackend(cfg)
                // A publish failure is rethrown and turned into the returned failure, so markSent
                // and recordDelivery run only after a successful publish.
                val res = gw.publish(buildPhotographerJson(prof), buildDeliveryJson(project = proj, settings = s, prof = prof, rights = rights), uploads, _authSession.value.accessToken) { done, total -> _deliveryProgress.value = DeliveryProgress(done, total, DeliveryPhase.SEND) }.fold(onSuccess = { pub ->
                    // Ajoute au résultat les comptes de la préparation locale.
                    pub.copy(requested = list.size, uploaded = uploads.size, manquees = manquees)
                }, onFailure = { throw it })
                markSent(list)
                val coverName = list.firstOrNull()?.photo?.name ?: ""
                recordDelivery(project = proj, result = res, count = uploads.size, coverName = coverName, coverSrc = uploads.firstOrNull()?.previewFile)
                res
            }
        }
        // Runs on success and failure alike, because runCatching also catches the rethrown publish
        // error, so the progress bar is always cleared.
        _deliveryProgress.value = null
        return r
    }
}
