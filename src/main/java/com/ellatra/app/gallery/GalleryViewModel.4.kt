package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellatra.app.BuildConfig
import com.ellatra.app.data.BackendConfig
import com.ellatra.app.data.DeliveryRecord
import com.ellatra.app.data.DeliveryResult
import com.ellatra.app.data.DeliveryStore
import com.ellatra.app.data.ProjectStore
import com.ellatra.app.data.SupabaseAuth
import com.ellatra.app.domain.GalleryFilter
import com.ellatra.app.domain.Project
import com.ellatra.app.util.RawCache
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GalleryViewModel(app: Application) : AndroidViewModel(app) {
    private val _backendCfg = MutableStateFlow(
        BackendConfig(
            vercelUrl        = BuildConfig.BACKEND_URL,
            telegramToken    = BuildConfig.TELEGRAM_TOKEN,
            telegramUsername = BuildConfig.TELEGRAM_USERNAME,
        )
    )

    private val _projects = MutableStateFlow(ProjectStore.load(app))
    private val _authSession = MutableStateFlow(ProjectStore.loadSession(app))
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

    // Selection
    val selection: StateFlow<Set<Int>> = MutableStateFlow<Set<Int>>(emptySet())
    // Handles of photos that have already been sent.
    private val _sentHandles = MutableStateFlow<Set<Int>>(emptySet())
    val sentHandles: StateFlow<Set<Int>> = _sentHandles

    // Deliveries
    private val _deliveries = MutableStateFlow<List<DeliveryRecord>>(emptyList())
    val deliveries: StateFlow<List<DeliveryRecord>> = _deliveries

    private fun markSent(items: List<PhotoItem>) {
        // Set union, so marking the same photo again changes nothing.
        _sentHandles.update { it + items.map { p -> p.handle } }
    }

    /** Records a finished delivery for [project]. */
    private fun recordDelivery(project: Project?, r: DeliveryResult, count: Int, preview: String, coverFile: File? = null) {
        // Without a project nothing is recorded and no cover is written.
        if (project == null) return
        // Saved before the record is built so the record holds the cover path, or "" when there is
        // none.
        val covPath = saveDeliveryCover(project.id, coverFile)
        _deliveries.value = DeliveryStore.add(
            getApplication<Application>(),
            DeliveryRecord(project.id, r.clientUrl, r.token, System.currentTimeMillis(), count, preview, covPath)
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

    // Saved: photos whose RAW is in the local cache.
    private val _savedHandles = MutableStateFlow<Set<Int>>(emptySet())
    val savedHandles: StateFlow<Set<Int>> = _savedHandles

    private fun markSaved(h: Int) { _savedHandles.update { it + h } }
    private fun unmarkSaved(h: Int) { _savedHandles.update { it - h } }

    private val _savedScanning = MutableStateFlow(false)
    val savedScanning: StateFlow<Boolean> = _savedScanning

    /** Rescans [items] and marks as saved those whose RAW is in the cache. */
    fun refreshSaved(items: List<PhotoItem>) {
        viewModelScope.launch(Dispatchers.IO) {
            _savedScanning.value = true
            val application = getApplication<Application>()
            val storedModified = items.filter { RawCache.has(application, cacheKey(it)) }.map { it.handle }.toSet()
            val allHandles = items.map { it.handle }.toSet()
            // Only handles in [items] are recomputed; saved marks for handles outside this list
            // are kept.
            _savedHandles.update { (it - allHandles) + storedModified }
            _savedScanning.value = false
        }
    }

    val filter: StateFlow<GalleryFilter> = MutableStateFlow(GalleryFilter())

    private val _mediaMode = MutableStateFlow(MediaMode.PHOTOS)
    val mediaMode: StateFlow<MediaMode> = _mediaMode
    fun setMediaMode(m: MediaMode) { _mediaMode.value = m }

    val items: StateFlow<List<PhotoItem>> = MutableStateFlow<List<PhotoItem>>(emptyList())

}
