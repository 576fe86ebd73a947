package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellatra.app.camera.CameraLink
import com.ellatra.app.data.EditStore
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.Project
import com.ellatra.app.domain.TriageState
import com.ellatra.app.edit.EditState
import com.ellatra.app.util.ImportCache
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryViewModel(application: Application) : AndroidViewModel(application) {
    val link = CameraLink(application)
    val state = link.state

    // Access-ordered map that drops the least recently used full-size bitmaps.
    private val fullCache = object : LinkedHashMap<Int, Bitmap>(32, 0.75f, true) {
        // Caps the cache at 80 bitmaps. Because access order is on, even a get reorders the map,
        // so reads must also hold the lock.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap>): Boolean = size > 80
    }

    private val _profile = MutableStateFlow(PhotographerProfile())
    val profile: StateFlow<PhotographerProfile> = _profile

    private val _currentProject = MutableStateFlow<Project?>(null)
    val currentProject: StateFlow<Project?> = _currentProject

    private val triage = MutableStateFlow<Map<Int, TriageState>>(emptyMap())

    init {
        viewModelScope.launch { ProfileStore.get(application).collect { _profile.value = it } }
    }

    fun openProject(p: Project?) { _currentProject.value = p }

    fun openPhoto(item: PhotoItem) {}

    fun setRating(handle: Int, rating: Int)      = mutate(handle) { it.copy(rating = rating.coerceIn(0, 5)) }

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

    private val photoEdits = ConcurrentHashMap<String, EditState>()

    fun editFor(item: PhotoItem): EditState? = photoEdits[cacheKey(item)]

    private val pendingEditSaves = ConcurrentHashMap<String, EditState>()
    private var editSaveJob: Job? = null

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

    private val sessionPins = Collections.synchronizedSet(mutableSetOf<String>())

    fun pinForSession(items: List<PhotoItem>) {
        for (item in items) sessionPins.add(cacheKey(item))
    }

    internal fun pinnedRawKeys(): Set<String> {
        val proj = _currentProject.value?.id ?: "np"
        val projPrefix = "${proj}__"
        // Edits count only for the current project, while session pins cover every project.
        val edited = photoEdits
            .filter { (k, e) -> k.startsWith(projPrefix) && !e.isNeutral() }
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
            withContext(Dispatchers.IO) { saveCachedCopy(key, bmp) }
            return true
        }
        return false
    }
}
