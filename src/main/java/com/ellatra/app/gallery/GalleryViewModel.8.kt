package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.ellatra.app.camera.CameraLink
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.RawDecoder
import com.ellatra.app.edit.RawRenderer
import com.ellatra.app.edit.toRawParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class GalleryViewModel(application: Application) : AndroidViewModel(application) {
    internal val link: CameraLink

    /** Bitmap à envoyer, réglages d'export associés, et si le bitmap appartient à l'appelant. */
    private class SendSource(val bmp: Bitmap, val export: EditState, val owned: Boolean)

    private suspend fun rawBytesFor(p: PhotoItem): ByteArray? {
        val ctx = getApplication<Application>()
        val key = cacheKey(p)
        // cache disque d'abord
        withContext(Dispatchers.IO) { rawBytesFromCache(ctx, key) }?.let { if (rawComplete(p, it.size.toLong())) return it }
        val bytes = link.fetchRawBytes(p.photo) ?: return null
        withContext(Dispatchers.IO) { cacheRawBytes(ctx, key, bytes, this@GalleryViewModel) }
        return bytes
    }

    /** Décodage + rendu GL d'une photo RAW, décodée à `maxEdge * 2 - 1` au plus. null si JPEG /
     * décodeur absent / non décodable / pas de contexte GL / pas de mémoire. */
    private suspend fun renderedRawBitmap(item: PhotoItem, edit: EditState, maxEdge: Int): Bitmap? {
        if (item.photo.isJpeg() || !RawDecoder.isAvailable()) return null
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
            if (!r.isReady()) { r.release(); null }
            else try { r.render(toRawParams(edit)) } finally { r.release() }
        }?.let { withContext(Dispatchers.Default) { applyEditedBitmap(edit, it) } }
    }

    /** Source d'envoi. JPEG ou décodeur RAW absent : le bitmap plein (partagé, non possédé). RAW :
     * rendu d'abord à `maxEdge` puis, en cas d'échec, relancé à la moitié. */
    private suspend fun sourceForSend(item: PhotoItem, edit: EditState, maxEdge: Int): SendSource? {
        // un manque de mémoire pendant le chargement donne null au lieu d'un plantage
        suspend fun guarded(block: suspend () -> Bitmap?): Bitmap? =
            try { block() } catch (e: OutOfMemoryError) { null }

        if (item.photo.isJpeg() || !RawDecoder.isAvailable()) {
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

}
