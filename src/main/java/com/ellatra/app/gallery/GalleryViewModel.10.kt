package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.ellatra.app.data.DeliveryResult
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.ProtectionMark
import com.ellatra.app.domain.RightsMode
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.edit.EditState
import com.ellatra.app.util.ImageExport
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file is part 11 of 14 of the class GalleryViewModel. It holds the watermark and
// protection-logo loading, the protection mark choice, and the preparation and delivery
// of retouched photos. Members used here but declared in other parts:
//   private suspend fun sourceForSend(item: PhotoItem, edit: EditState, maxEdge: Int): SendSource?
//   private fun editForSend(item: PhotoItem, edits: Map<Int, EditState>, base: EditState): EditState
//   private fun localBase(item: PhotoItem): String
//   suspend fun createDeliveryPerPhoto(list: List<PhotoItem>, edits: Map<Int, EditState>, base: EditState): Result<DeliveryResult>
//   class PreparedSend
class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    /** Arbeitskopie plus Export-Edit; owned = die Bitmap darf nach dem Rendern freigegeben werden. */
    private class SendSource(val bmp: Bitmap, val export: EditState, val owned: Boolean)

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
}
