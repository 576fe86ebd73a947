/*
 * Drives GalleryViewModel instances made through VmKit and checks what they persist about
 * projects, per-photo edits and saved looks. Each test writes through one view model, then builds
 * another with kit.newVm or kit.restarted to read back what a fresh one reloads, so a pass shows
 * the data reached shared storage and not just one instance's state. Background writes are awaited
 * with until, which idles the main looper between polls. The @After clear closes every view model
 * store the test made.
 */
package com.ellatra.app.gallery

import android.graphics.Bitmap
import android.net.Uri
import com.ellatra.app.R
import com.ellatra.app.camera.CapturedPhoto
import com.ellatra.app.data.EditStore
import com.ellatra.app.data.OfflineStore
import com.ellatra.app.data.SavedRendu
import com.ellatra.app.domain.ProjectSettings
import com.ellatra.app.domain.TriageState
import com.ellatra.app.edit.CropAspect
import com.ellatra.app.edit.EditState
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Projects, per-photo edits and saved looks through the view model, and what a new one reloads. */
@RunWith(RobolectricTestRunner::class)
class GalleryProjectsTest {
    private val kit = VmKit()
    @After fun clear() = kit.clear()
    private fun str(id: Int) = kit.app.getString(id)
    /**
     * The photo id is the name's hash, so the same name gives the same photo in every view model,
     * which lets editFor in another instance find edits saved here.
     */
    private fun item(name: String) = PhotoItem(CapturedPhoto(name.hashCode(), name, 10, 0, 0, null, 0, false), TriageState())

    @Test fun projectsCreatedEditedDuplicatedDeletedAndReloaded() {
        val vm = kit.newVm()
        // A blank name and an empty date are replaced by the default name and today's label, as
        // the next assertion shows.
        vm.createProject(" ", "", "Lyon", "Ana", ProjectSettings(pricePerPhoto = 20))
        val p = vm.projects.value.single()
        assertEquals(listOf(str(R.string.gvm_project_default), str(R.string.gvm_today)), listOf(p.name, p.dateLabel))
        assertEquals(p, vm.currentProject.value)
        // The picked image is copied into the project, not referenced: the bytes match, and the
        // copy is the file that must vanish once the project is deleted.
        val img = photo(File(kit.app.cacheDir, "pick"), "cover.jpg", 0)
        vm.setProjectCover(p.id, Uri.fromFile(img))
        until("cover") { vm.currentProject.value?.coverUri != null }
        val cover = File(vm.currentProject.value!!.coverUri!!)
        assertArrayEquals(img.readBytes(), cover.readBytes())
        vm.updateProject(vm.currentProject.value!!.copy(name = "Noces", place = ""))
        assertEquals("Noces", vm.currentProject.value?.name)
        Thread.sleep(2) // a project's id is its creation time in ms
        val copy = vm.duplicateProject(p.id)!!
        // The duplicate gets the copy suffix, keeps settings such as the price of 20, and drops
        // the cover.
        assertEquals(listOf("Noces" + str(R.string.gvm_copy_suffix), null, 20), listOf(copy.name, copy.coverUri, copy.settings.pricePerPhoto))
        assertNull(vm.duplicateProject("none"))
        // A project left before its archive is read shows none of it under the next one.
        val thumb = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        repeat(300) { OfflineStore.put(kit.app, copy.id, "${copy.id}__IMG_$it.JPG", CapturedPhoto(it, "IMG_$it.JPG", 10, 0, 0, null, 0, false), thumb) }
        vm.openProject(copy); vm.openProject(vm.projects.value.first { it.id == p.id })
        Thread.sleep(1500); idle()
        assertEquals(emptyList<CapturedPhoto>(), vm._offlinePhotos.value)
        kit.restarted { again ->
            assertEquals(vm.projects.value, again.projects.value)
            assertEquals(copy, again.currentProject.value) // the last one is open at start
        }
        vm.deleteProject(p.id)
        assertNull(vm.currentProject.value)
        until("cover deleted") { !cover.exists() }
        // After deleting the original, only the duplicate comes back on restart.
        assertEquals(listOf(copy), kit.restarted { it.projects.value })
    }

    @Test fun editsSavedPerPhotoAndProjectComeBack() {
        val vm = kit.newVm()
        vm.project("A")
        val a = item("IMG_1.JPG"); val b = item("IMG_2.JPG")
        vm.saveEdit(a, EditState(exposure = 0.5f))
        vm.saveEdit(b, EditState(contrast = 0.2f))
        vm.saveEdit(a, EditState(exposure = 0.7f, rotation = 90)) // restarts the wait: both photos still written
        until("written") { EditStore.loadAll(kit.app).size == 2 }
        val other = kit.newVm()
        assertEquals(EditState(exposure = 0.7f, rotation = 90), other.editFor(a))
        assertEquals(EditState(contrast = 0.2f), other.editFor(b))
        other.project("B")
        assertNull(other.editFor(a)) // edits belong to the photo in its project
    }

    @Test fun looksKeptPerProjectAndByName() {
        val vm = kit.newVm()
        vm.project("A")
        val look = EditState(temperature = 0.3f, rotation = 90, crop = CropAspect.CARRE, zoom = 2f)
        vm.rememberEditLook(look)
        assertEquals(EditState(temperature = 0.3f), vm.editPresetForNewPhoto()) // without geometry
        vm.saveRendu("Chaud", look)
        // The blank-named look is not kept, and "Froid" is deleted, so only "Chaud" is reloaded,
        // stripped of rotation, crop and zoom as in the preset check above.
        vm.saveRendu(" ", look)
        vm.saveRendu("Froid", EditState(temperature = -0.3f))
        vm.deleteRendu("Froid")
        val other = kit.newVm()
        assertEquals(EditState(temperature = 0.3f), other.editPresetForNewPhoto())
        assertEquals(listOf(SavedRendu("Chaud", EditState(temperature = 0.3f))), other.rendus.value)
        other.project("B")
        // Project B never remembered a look, so a new photo there starts from the default
        // EditState.
        assertEquals(EditState(), other.editPresetForNewPhoto())
    }
}
