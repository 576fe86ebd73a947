package com.ellatra.app.gallery

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellatra.app.R
import com.ellatra.app.camera.CapturedPhoto
import com.ellatra.app.domain.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Gallery state for photos captured with this app: offline copies of the originals in the
 * current project, imports into the phone's gallery and the app-memory budget warning.
 */
class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    internal val _currentProject = MutableStateFlow<Project?>(null)

    /** Photos held offline in the current project. */
    internal val _offlinePhotos = MutableStateFlow<List<CapturedPhoto>>(emptyList())

    /** Cache keys of originals downloaded in this session. */
    private val sessionPins = mutableSetOf<String>()

    /** The background import worker; at most one runs at a time. */
    private var importJob: Job? = null

    /** Import progress for the gallery progress bar. */
    val importProgress: StateFlow<ImportProgress> = EllaTraStore.importProgress
    internal val _importReport = MutableStateFlow<String?>(null)
    /** Import report for the gallery; null = none. */
    val importReport: StateFlow<String?> = _importReport
    private val _cacheWarning = MutableStateFlow<String?>(null)
    /**
     * App-memory capacity warning: non-null once the offline copies reach 90 % of the
     * configured budget, null otherwise.
     */
    val cacheWarning: StateFlow<String?> = _cacheWarning

    /** Import [items], reporting progress through [onProgress] and the result through [onDone]. */
    fun importSelection(
        items: List<PhotoItem>,
        onProgress: (done: Int, total: Int) -> Unit,
        onDone: (Int) -> Unit,
    ) {
        viewModelScope.launch { runImportSelection(items, onDone, this@GalleryViewModel, onProgress) }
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
            runImportInBackground(firstHandle, items, this@GalleryViewModel)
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
        val alreadyLocal = withContext(Dispatchers.IO) { haveOriginal(app, key) }
        if (!alreadyLocal) {
            val bytes = withContext(Dispatchers.IO) { fetchOriginalBytes(item) } ?: return false
            val ok = withContext(Dispatchers.IO) { storeOriginal(app, key, bytes) }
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
        val app = getApplication<android.app.Application>()
        val projectId = _currentProject.value?.id ?: return
        ensureCached(item)
        withContext(Dispatchers.IO) { persistOfflineCopy(app, projectId, item.photo.name) }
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

}
