package com.ellatra.app.gallery

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.ellatra.app.domain.ProjectSettings
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** View models made as the app makes them (ViewModelProvider on the Application), cleared after the test. */
class VmKit {
    val app: Application = RuntimeEnvironment.getApplication()
    private val stores = mutableListOf<ViewModelStore>()
    private fun vmIn(s: ViewModelStore) =
        ViewModelProvider(s, ViewModelProvider.AndroidViewModelFactory(app))[GalleryViewModel::class.java]
    fun newVm(): GalleryViewModel = vmIn(ViewModelStore().also { stores += it })
    /** The app started anew only to look at what it reloads, then closed (its camera link stops listening). */
    fun <T> restarted(look: (GalleryViewModel) -> T): T = ViewModelStore().let { s -> try { look(vmIn(s)) } finally { s.clear() } }
    fun clear() { stores.forEach { it.clear() }; idle() }
}

/** A project made as the project form makes it; a project's id is its creation time in ms, hence the pause. */
fun GalleryViewModel.project(name: String) { Thread.sleep(2); createProject(name, "", "", "", ProjectSettings()) }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun until(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 40_000
    while (!cond()) {
        idle()
        if (System.currentTimeMillis() > end) fail("timeout: $what")
        Thread.sleep(50)
    }
}

/** A JPEG of noise (hard to compress: about 1 byte a pixel); [stars] puts a camera rating in an XMP-like comment. */
fun photo(dir: File, name: String, at: Long, w: Int = 400, h: Int = 300, stars: Int = 0): File {
    val r = java.util.Random(name.hashCode().toLong())
    val b = Bitmap.createBitmap(IntArray(w * h) { r.nextInt() or 0xFF000000.toInt() }, w, h, Bitmap.Config.ARGB_8888)
    var bytes = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    if (stars > 0) {
        val c = "xmp:Rating=\"$stars\"".toByteArray()
        bytes = bytes.copyOf(2) + byteArrayOf(-1, -2, 0, (c.size + 2).toByte()) + c + bytes.copyOfRange(2, bytes.size)
    }
    return File(dir.apply { mkdirs() }, name).apply { writeBytes(bytes); setLastModified(at) }
}
