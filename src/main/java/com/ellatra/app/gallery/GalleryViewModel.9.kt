package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellatra.app.camera.LinkState
import com.ellatra.app.data.LocalClaimBackend
import com.ellatra.app.domain.Claim
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.edit.EditState
import com.ellatra.app.util.Exif
import com.ellatra.app.util.ImageDecode
import com.ellatra.app.util.ImageExport
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    val state: StateFlow<LinkState>
    private val backend  = LocalClaimBackend(application)
    // Claims par photo (handle), alimentées par claimFor.
    private val claims = MutableStateFlow<Map<Int, Claim>>(emptyMap())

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
            id = UUID.randomUUID().toString().replace("-", ""),
            deviceHandle = handle,
            createdAtMs = System.currentTimeMillis(),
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
        val src = sourceForSend(item, EditState(), 4096) ?: return@withContext null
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
            val out = ImageExport.renderFinal(src, EditState(rotationDeg = orientation),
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
        n: String,
        wm: Pair<Bitmap, WatermarkConfig>?,
        protect: String,
        protectLogo: Bitmap?,
        paid: Boolean,
    ): Renditions {
        val app = getApplication<Application>()
        val full = ImageExport.renderFinal(src.bmp, src.export, 4096, wm?.first, wm?.second)
        // Once full is rendered the source is no longer needed; a bitmap that isn't owned is left
        // to its owner.
        if (src.owned) src.bmp.recycle()
        try {
            val uhd = ImageExport.encode(app, full, "uhd_$n.jpg", 92)
            val hdBmp = ImageExport.downscale(full, 2048)
            // When downscale returns full itself because the image already fits in 2048, no HD
            // file is written and hd is null.
            val hd = if (hdBmp !== full) ImageExport.encode(app, hdBmp, "hd_$n.jpg", 88) else null
            val prevBmp = ImageExport.downscale(hdBmp, 1600)
            val protectedBmp = ImageExport.withProtection(prevBmp, protect, protectLogo)
            val preview = ImageExport.encode(app, protectedBmp, "prev_$n.jpg", 82)
            // Social is encoded from prevBmp, not protectedBmp, so it has no protection, and it
            // must be written before prevBmp is recycled below.
            val social = if (paid) ImageExport.encode(app, prevBmp, "soc_$n.jpg", 85) else null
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
}
