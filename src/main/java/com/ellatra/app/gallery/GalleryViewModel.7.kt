package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellatra.app.camera.CameraLink
import com.ellatra.app.camera.CapturedPhoto
import com.ellatra.app.data.ProfileStore
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.Project
import com.ellatra.app.edit.RawDecoder
import com.ellatra.app.edit.RawImage
import com.ellatra.app.util.ImportCache
import com.ellatra.app.util.RawCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    internal val link = CameraLink()

    private val _currentProject = MutableStateFlow<Project?>(null)

    private val _profile = MutableStateFlow<PhotographerProfile>(ProfileStore.load(application))

    private val _hiddenHandles = MutableStateFlow<Set<Int>>(emptySet())

    private val _offlinePhotos = MutableStateFlow<List<CapturedPhoto>>(emptyList())

    private val _savedHandles = MutableStateFlow<Set<Int>>(emptySet())

    private val _cacheWarning = MutableStateFlow<String?>(null)

    /**
     * Access order is on, so even a get moves the entry to the end; reads change the map and need
     * the same lock as writes.
     */
    private val rawImageCache = object : LinkedHashMap<Int, RawImage>(16, 0.75f, true) {}

    val fullCache = object : LinkedHashMap<Int, Bitmap>(4, 0.75f, true) {}

    fun deleteLocal(item: PhotoItem, onDone: () -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                if (item.photo.isJpeg) {
                    ImportCache.delete(getApplication(), item.projectId, item.photo.name)
                } else {
                    RawCache.delete(getApplication(), item.projectId, item.photo.name)
                    RawCache.deletePreview(getApplication(), item.projectId, item.photo.name)
                    ProjectExporter.removeFromIndex(getApplication(), item.projectId, item.photo.name)
                }
            }
            // In-memory state is dropped only after the files are gone; the handle is then hidden
            // so the gallery stops showing it.
            synchronized(fullCache) { fullCache.remove(item.handle) }
            _offlinePhotos.getAndUpdate { list -> list.filter { it.name != item.photo.name } }
            unmarkSaved(item.handle)
            _hiddenHandles.update { it + item.handle }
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
            val app = getApplication<Application>()
            withContext(Dispatchers.IO) {
                items.forEach { item ->
                    if (item.photo.isJpeg) {
                        ImportCache.delete(app, item.projectId, item.photo.name)
                    } else {
                        RawCache.delete(app, item.projectId, item.photo.name)
                        RawCache.deletePreview(app, item.projectId, item.photo.name)
                        ProjectExporter.removeFromIndex(app, item.projectId, item.photo.name)
                    }
                }
            }
            synchronized(fullCache) {
                items.forEach { fullCache.remove(it.handle) }
            }
            // Offline photos are matched by name, not handle; a set keeps the filter linear.
            val removedNames = items.map { it.photo.name }.toHashSet()
            _offlinePhotos.getAndUpdate { list -> list.filter { it.name !in removedNames } }
            items.forEach { unmarkSaved(it.handle) }
            _hiddenHandles.update { it + items.map { i -> i.handle } }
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
        return freed
    }

    fun clearProjectCache(projectId: String, onDone: (Long) -> Unit = {}) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            val freed = withContext(Dispatchers.IO) {
                val all = ImportCache.listForProject(app, projectId) +
                    RawCache.listForProject(app, projectId)
                all.forEach { photo ->
                    if (photo.isJpeg) {
                        ImportCache.delete(app, projectId, photo.name)
                    } else {
                        RawCache.delete(app, projectId, photo.name)
                        RawCache.deletePreview(app, projectId, photo.name)
                        ProjectExporter.removeFromIndex(app, projectId, photo.name)
                    }
                }
                val freed = RawCache.clearProject(app, projectId) +
                    ImportCache.clearProject(app, projectId)
                freed
            }
            // Offline, saved and full-size state is reset only when the cleared project is the one
            // currently open.
            if (_currentProject.value?.id == projectId) {
                _offlinePhotos.value = emptyList()
                _savedHandles.value = emptySet()
                synchronized(fullCache) { fullCache.clear() }
            }
            checkCacheBudget()
            onDone(freed)
        }
    }

    fun updateOfflineBudget(mb: Int) {
        // The updated profile is saved first; the budget check then runs on IO because it reads
        // cache files.
        _profile.update { it.copy(offlineBudgetMb = mb) }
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
        val app = getApplication<Application>()
        var bytes = withContext(Dispatchers.IO) { RawCache.read(app, key) }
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
                RawCache.store(app, key, bytes)
                checkCacheBudget()
            }
        }

        persistOffline(item)
        val raw = withContext(Dispatchers.Default) {
            RawDecoder.decodeFull(bytes, maxLongEdge = maxLongEdge)
        } ?: return null
        synchronized(rawImageCache) { rawImageCache[item.handle] = raw }
        return raw
    }

}
