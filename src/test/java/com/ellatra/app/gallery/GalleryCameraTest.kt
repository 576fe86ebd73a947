package com.ellatra.app.gallery

import com.ellatra.app.R
import com.ellatra.app.camera.LinkState
import com.ellatra.app.domain.GalleryFilter
import com.ellatra.app.domain.TriageState
import com.ellatra.app.util.RawCache
import com.ellatra.stubs.camera.StandInCamera
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The gallery fed by the stand-in camera: link flow, card/recency rules, triage, offline copies and their budget. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class])
class GalleryCameraTest {
    @get:Rule val tmp = TemporaryFolder()
    private val kit = VmKit()
    private val t = 1_700_000_000_000L
    /**
     * Kept so clear can unplug whichever camera a test left plugged in.
     */
    private var camera: StandInCamera? = null
    @After fun clear() { camera?.unplug(kit.app); kit.clear() }

    private fun names(l: List<PhotoItem>) = l.map { it.photo.name }
    /**
     * Plugs a new camera over dir and waits until it is connected with exactly these names
     * visible, in this order.
     */
    private fun plug(vm: GalleryViewModel, dir: File, vararg shown: String) {
        camera = StandInCamera(dir).also { it.plugIn(kit.app) }
        until("shown: ${shown.toList()}") { vm.state.value is LinkState.Connected && names(vm.visible.value) == shown.toList() }
    }
    private fun listening(vm: GalleryViewModel) = until("listening") { (vm.state.value as? LinkState.Connected)?.listeningLive == true }

    @Test fun attachPermissionCardsPhotosLiveShotReadsUnplug() {
        val dir = tmp.newFolder("cam")
        // SD1 holds one old photo; SD2 holds three newer ones, the first at 1600×1200.
        photo(File(dir, "SD1"), "IMG_0100.JPG", t - 100_000)
        val sd2 = File(dir, "SD2")
        photo(sd2, "IMG_0001.JPG", t, 1600, 1200); photo(sd2, "IMG_0002.JPG", t + 1000); photo(sd2, "IMG_0003.CR2", t + 2000)
        val vm = kit.newVm()
        assertEquals(LinkState.NoDevice, vm.state.value)
        // With permission refused, the state becomes Failed with the denied message and usbTick
        // counts one.
        val cam = StandInCamera(dir).apply { allowsPermission = false }.also { camera = it }
        cam.plugIn(kit.app)
        until("refused") { vm.state.value == LinkState.Failed(kit.app.getString(R.string.cam_usb_denied_state)) }
        assertEquals(1, vm.usbTick.value)
        cam.unplug(kit.app)
        // The card with the newest photos is shown first, though it is the second.
        plug(vm, dir, "IMG_0003.CR2", "IMG_0002.JPG", "IMG_0001.JPG")
        // Counts follow card order, SD1 then SD2, and the second card is the one selected.
        assertEquals(listOf(1, 3), vm.cards.value.map { it.count })
        assertEquals(vm.cards.value[1].id, vm.selectedCard.value)
        assertTrue(vm.visible.value.all { it.photo.thumbnail != null })
        listening(vm)
        photo(sd2, "IMG_0004.JPG", t + 3000)
        // The new file comes in as a live shot at the head of items.
        until("live shot") { vm.items.value.first().photo.let { it.name == "IMG_0004.JPG" && it.live } }
        val jpg = vm.items.value.first { it.photo.name == "IMG_0001.JPG" }
        val raw = vm.items.value.first { it.photo.name == "IMG_0003.CR2" }
        // The pair's first value is the full bitmap, at the photo's own 1600×1200.
        val full = runBlocking { vm.loadFull(jpg) }.first!!
        assertEquals(1600 to 1200, full.width to full.height)
        var saved = 0
        // importSelection reports the saved count through its last callback; once it reaches 2,
        // the RAW's exact bytes are in RawCache under the view model's key.
        vm.importSelection(listOf(jpg, raw), { _, _ -> }) { saved = it }
        until("originals read") { saved == 2 }
        assertArrayEquals(File(sd2, "IMG_0003.CR2").readBytes(), RawCache.get(kit.app, vm.cacheKey(raw)))
        vm.selectCard(vm.cards.value[0].id)
        until("card 1") { names(vm.visible.value) == listOf("IMG_0100.JPG") }
        camera!!.unplug(kit.app)
        until("unplugged") { vm.state.value == LinkState.NoDevice && vm.cards.value.isEmpty() }
    }

    @Test fun fullCardShowsItsNewestPageFirst() {
        val dir = tmp.newFolder("cam")
        // 45 photos a second apart, IMG_0000 oldest to IMG_0044 newest.
        repeat(45) { photo(dir, "IMG_%04d.JPG".format(it), t + it * 1000L, 32, 24) }
        val vm = kit.newVm()
        // Only forty are expected, IMG_0044 down to IMG_0005: the page shown first holds the
        // newest forty.
        plug(vm, dir, *(44 downTo 5).map { "IMG_%04d.JPG".format(it) }.toTypedArray())
    }

    @Test fun triageFiltersAndMediaModes() {
        val dir = tmp.newFolder("cam")
        // A carries 3 camera stars.
        photo(dir, "A.JPG", t, stars = 3); photo(dir, "B.JPG", t + 1000); photo(dir, "C.CR2", t + 2000)
        val vm = kit.newVm()
        plug(vm, dir, "C.CR2", "B.JPG", "A.JPG")
        // Items come newest first: C, B, A.
        val (c, b, a) = vm.items.value.map { it.handle }
        fun triage(h: Int) = vm.items.value.first { it.handle == h }.triage
        fun shown(f: GalleryFilter, m: MediaMode): List<String> {
            // idle lets the filter and mode changes reach visible before it is read.
            vm.setFilter(f); vm.setMediaMode(m); idle()
            return names(vm.visible.value)
        }
        until("camera stars") { triage(a).rating == 3 }
        vm.toggleFavorite(b); vm.toggleReject(b) // a rejected photo is no favourite
        // A rating of 9 is stored as 5.
        vm.setRating(c, 9)
        idle()
        assertEquals(TriageState(rejected = true), triage(b))
        assertEquals(5, triage(c).rating)
        vm.toggleFavorite(b) // and a favourite is not rejected
        assertEquals(listOf("B.JPG"), shown(GalleryFilter.FAVORITES, MediaMode.TOUT))
        assertEquals(TriageState(favorite = true), triage(b))
        // RATED keeps C (5) and A (3), RAW narrows to C, JPEG mode shows B and A, and nothing is
        // saved yet.
        assertEquals(listOf("C.CR2", "A.JPG"), shown(GalleryFilter.RATED, MediaMode.TOUT))
        assertEquals(listOf("C.CR2"), shown(GalleryFilter.RATED, MediaMode.RAW))
        assertEquals(listOf("B.JPG", "A.JPG"), shown(GalleryFilter.ALL, MediaMode.JPEG))
        assertEquals(emptyList<String>(), shown(GalleryFilter.SAVED, MediaMode.TOUT))
        // The user's rating outlives the camera's stars when the list comes again.
        vm.setRating(a, 1)
        listening(vm)
        photo(dir, "D.JPG", t + 3000, stars = 2)
        until("live shot") { vm.items.value.size == 4 }
        // A keeps the user's 1, and D, newest and first, takes its 2 camera stars.
        assertEquals(listOf(1, 2), listOf(triage(a).rating, vm.items.value.first().triage.rating))
    }

    @Test fun offlineCopiesBudgetWarningAndClearPerProject() {
        val dir = tmp.newFolder("cam")
        photo(dir, "A.JPG", t, 1200, 900); photo(dir, "B.CR2", t + 1000, 1200, 900)
        val vm = kit.newVm()
        plug(vm, dir, "B.CR2", "A.JPG")
        // Items come newest first: B then A.
        val (b, a) = vm.items.value
        // Makes projectName the current project through vm.project, imports item into it, waits
        // for success and returns the project's id.
        fun import(projectName: String, item: PhotoItem): String {
            vm.project(projectName)
            var ok = false
            vm.importLocal(item) { ok = it }
            until("imported") { ok }
            return vm.currentProject.value!!.id
        }
        val p1 = import("P1", a); val p2 = import("P2", b)
        val used = vm.offlineCacheBytes(); val p1Bytes = vm.projectCacheBytes(p1); val p2Bytes = vm.projectCacheBytes(p2)
        assertTrue(p1Bytes > 0 && p2Bytes > 0)
        // Warned from 90 % of the budget on.
        fun warning(mb: Int): String? { vm.updateOfflineBudget(mb); runBlocking { vm.checkCacheBudget() }; return vm.cacheWarning.value }
        // Largest whole-MB budget whose 90 % is still at or below used: with 9 MB used, mb = 9 ×
        // 100 / 90 = 10, which warns, while 11 does not.
        val mb = (used * 100 / (90L * 1_048_576)).toInt()
        assertNull(warning(mb + 1))
        // A budget of 0 gives no warning.
        assertNull(warning(0))
        // The message carries used in whole MB and the budget.
        assertEquals(kit.app.getString(R.string.gvm_import_memory_full, used / 1_048_576, mb), warning(mb))
        camera!!.unplug(kit.app)
        kit.restarted { again -> // the offline copy comes back with its project, counted as saved
            again.openProject(vm.projects.value.first { it.id == p1 })
            again.setFilter(GalleryFilter.SAVED)
            until("archive") { names(again.visible.value) == listOf("A.JPG") }
        }
        fun clear(p: String): Long { var f = -1L; vm.clearProjectCache(p) { f = it }; until("cleared") { f >= 0 }; return f }
        // Clearing P1 reports the bytes it freed, leaves P1 at 0 and P2 untouched, and the warning
        // goes away.
        assertEquals(listOf(p1Bytes, 0L, p2Bytes), listOf(clear(p1), vm.projectCacheBytes(p1), vm.projectCacheBytes(p2)))
        assertNull(vm.cacheWarning.value)
        assertEquals(setOf(a.handle, b.handle), vm.savedHandles.value) // P1 was not the open project
        clear(p2)
        assertEquals(emptySet<Int>(), vm.savedHandles.value)
    }
}
