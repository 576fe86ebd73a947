/*
 * Tests a project's gallery, its photo viewer and the send flows through MainActivity under
 * Robolectric, after a first run and the creation of a project named Mariage over the camera's
 * photos. Thumbnails are counted by content description, which is the photo's file name. until
 * polls a condition between settle rounds and fails with the texts on screen. Where the screen
 * does not show a result, the tests check elsewhere: the raws folder for imports, the view model
 * for rejection, the last started activity for shares, and toasts and the online space's folder
 * for delivery links.
 */
package com.ellatra.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import onlinespace.OnlineSpace
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 9 from MainActivity: the gallery of a project, its photo viewer and the send flows. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class], qualifiers = "w411dp-h891dp")
class GalleryScreenTest {
    /**
     * An empty rule: the kit launches the activity, so the rule only gives access to Compose nodes
     * and the clock.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var kit: AppKit
    @Before fun up() { kit = AppKit(compose) }
    @After fun down() = kit.close()

    /**
     * Up to 60 tries with three settle rounds each, about 9 s of sleeping in all, before failing.
     */
    private fun until(what: String, ok: () -> Boolean) {
        repeat(60) { if (ok()) return; kit.settle(3) }
        fail("$what; on screen: ${kit.texts()}")
    }
    /**
     * Counts the nodes described by the name: 1 means the thumbnail is shown once, and 0 means it
     * is filtered out or not loaded.
     */
    private fun shown(name: String) = compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().size
    /**
     * Matches the names AppKit.photos writes, so 2 gives IMG_0002.JPG.
     */
    private fun name(i: Int) = "IMG_%04d.JPG".format(i)
    /**
     * Opens a dropdown by tapping its current value, then taps the chosen entry.
     */
    private fun filter(from: String, to: String) { kit.tap(from); kit.tap(to) }

    /** Camera with [n] photos, first run, a new project "Mariage" (rights attested): its gallery, thumbnails loaded. */
    private fun gallery(n: Int) {
        kit.photos(n); kit.camera.plugIn(kit.app); kit.launch(); kit.firstRun()
        kit.tap("New"); kit.type("Project name", "Mariage"); kit.tap("Create project")
        kit.tap("I certify"); kit.tap("Confirm")
        // Thumbnails load in the background, so the gallery counts as ready only when each name is
        // shown exactly once.
        until("$n thumbnails") { (1..n).all { shown(name(it)) == 1 } }
    }
    /**
     * Choose turns on selection mode, and each thumbnail is then tapped by its description.
     */
    private fun select(vararg i: Int) { kit.tap("Choose"); i.forEach { kit.tapIcon(name(it)) } }
    /**
     * Creating a link goes through the same rights attestation as creating a project.
     */
    private fun link() { kit.tapIcon("Send the photos"); kit.tap("Create a link"); kit.tap("I certify"); kit.tap("Confirm") }

    // ── Job 9: gallery ──

    @Test fun galleryShowsTheCameraPhotosAndFiltersMediaAndViewModesChangeThem() {
        gallery(3)
        assertTrue(kit.shows("Mariage") && kit.shows("Show log"))
        // Index 1 is the second Favourite icon in drawing order. The check that follows shows that
        // this icon belongs to photo 2.
        kit.tapIcon("Favourite", 1)
        filter("All", "Favourites")
        until("favourites only") { shown(name(2)) == 1 && shown(name(1)) + shown(name(3)) == 0 }
        filter("All", "RAW")
        // The card holds only JPEG files, so the RAW filter must show the empty message.
        until("no RAW") { kit.shows("No photos for this filter.") && shown(name(2)) == 0 }
        kit.tap("Remove filter")
        until("all back") { (1..3).all { shown(name(it)) == 1 } }
        filter("Medium", "List")
        // In list mode, the names are checked as texts on screen.
        assertTrue((1..3).all { kit.shows(name(it)) })
    }

    @Test fun aSelectionIsImportedIntoTheAppsStorageAndDeletedAgain() {
        gallery(3)
        select(1, 3)
        assertTrue(kit.shows("2 selected"))
        kit.tapIcon("Import to phone")
        until("import report") { kit.shows("2 photos imported") }
        val raws = File(kit.app.filesDir, "raws")
        for (i in listOf(1, 3)) {
            // single requires exactly one copy per selected photo, with a name ending in its file
            // name plus .raw, and its bytes must equal the card's file.
            val copy = raws.listFiles()!!.single { it.name.endsWith(name(i) + ".raw") }
            assertTrue(copy.readBytes().contentEquals(File(kit.card, name(i)).readBytes()))
        }
        // Photo 2 was not selected, so no copy may exist for it.
        assertFalse(raws.listFiles()!!.any { it.name.endsWith(name(2) + ".raw") })
        filter("All", "Imported")
        until("imported only") { shown(name(1)) + shown(name(3)) == 2 && shown(name(2)) == 0 }
        kit.tapIcon("Delete selection"); kit.tap("Delete")
        until("copies removed") { raws.listFiles()!!.isEmpty() && shown(name(1)) + shown(name(3)) == 0 }
    }

    @Test fun theProjectIsDuplicatedAndDeletedFromItsMenu() {
        gallery(1)
        kit.tapIcon("Project menu"); kit.tap("Duplicate project")
        // The duplicate's editable name starts as the original's name plus " (copy)"; kit.texts
        // puts field values in brackets.
        assertTrue(kit.texts().contains("[Mariage (copy)]"))
        kit.tap("Save")
        // contains needs a text that is exactly Mariage, since shows would also match the copy's
        // name.
        until("both projects listed") { kit.shows("Mariage (copy)") && kit.texts().contains("Mariage") }
        // "(copy)" matches only the duplicate, so the copy is the project opened and then deleted.
        kit.tap("(copy)")
        kit.tapIcon("Project menu"); kit.tap("Delete project"); kit.tap("Delete")
        until("copy deleted") { kit.shows("Mariage") && !kit.shows("(copy)") }
    }

    // ── Job 10: viewer ──

    @Test fun theViewerGoesToNextAndPreviousAndRatesAndRejects() {
        gallery(3)
        kit.tapIcon(name(2))
        assertTrue(kit.shows(name(2)))
        kit.tapIcon("Next")
        // Next goes from photo 2 to photo 1. Photo 1 is the oldest, so the viewer runs from newest
        // to oldest.
        until("next") { kit.shows(name(1)) && !kit.shows(name(2)) }
        kit.tapIcon("Previous"); kit.tapIcon("Previous")
        // Two Previous steps from photo 1 reach photo 3.
        until("previous") { kit.shows(name(3)) }
        kit.tapIcon("Rating 4")
        kit.tap("Reject")
        // A rejected photo is only dimmed on screen: its state is read from the view model.
        var vm: GalleryViewModel? = null
        kit.scenario.onActivity { vm = ViewModelProvider(it)[GalleryViewModel::class.java] }
        // Photo 3 must hold what the viewer set on it: rating 4 and rejected.
        val t = vm!!.items.value.single { it.photo.name == name(3) }.triage
        assertEquals(4, t.rating); assertTrue(t.rejected)
        kit.tapIcon("Close")
        filter("All", "Rated")
        // Only photo 3 was rated, so the Rated filter leaves just that one.
        until("rated only") { shown(name(3)) == 1 && shown(name(1)) + shown(name(2)) == 0 }
    }

    // ── Job 12: send and deliver ──

    @Test fun aShareHandsTheSelectedFilesToTheChosenApp() {
        gallery(3)
        select(1, 2)
        kit.tapIcon("Send the photos"); kit.tap("Share now")
        until("app chooser") { kit.shows("Send 2 photos via") }
        // A non-blank package makes shareFilesTo target that app directly, with no system chooser.
        kit.tap("Gmail")
        // Read from the application's shadow, because shareFilesTo starts the activity from the
        // context it is given, with FLAG_ACTIVITY_NEW_TASK.
        val sent = shadowOf(kit.app).nextStartedActivity
        // Two files give ACTION_SEND_MULTIPLE; a single file would give ACTION_SEND.
        assertEquals(Intent.ACTION_SEND_MULTIPLE to "com.google.android.gm", sent.action to sent.`package`)
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("Mariage"))
        val uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(2, uris.size)
        // Each URI from the FileProvider must open and decode as an image.
        uris.forEach { u -> assertTrue(kit.app.contentResolver.openInputStream(u)!!.use { BitmapFactory.decodeStream(it) } != null) }
    }

    @Test fun aDeliveryLinkIsRefusedWithTheAppsMessageUntilTheAccessIsActiveThenPublished() {
        gallery(2)
        select(1, 2); link()
        // While the access is inactive, the link is refused and the app shows this message as a
        // toast.
        until("refused") { ShadowToast.getTextOfLatestToast() == "Your access has ended. Choose a plan to keep publishing." }
        assertFalse(kit.shows("Delivery link"))
        // Nothing was uploaded: the space's folder is empty, or absent when list returns null.
        assertEquals(0, kit.space.folder().toFile().list()?.size ?: 0)
        // Paid meanwhile: the next start checks the access again.
        OnlineSpace.makeActive(kit.space, "ana@x.fr")
        // Advances the Compose clock by 2 s to get past the splash, then settles.
        kit.scenario.close(); kit.launch(); compose.mainClock.advanceTimeBy(2_000); kit.settle()
        kit.tap("Mariage")
        until("thumbnails again") { shown(name(1)) + shown(name(2)) == 2 }
        select(1, 2); link()
        val url = kit.space.url() + "/g/"
        // A link is the space's URL plus /g/ and an id, and that id names the upload folder read
        // below.
        until("link overlay") { kit.shows("Delivery link") && kit.shows(url) }
        val link = kit.texts().single { it.startsWith(url) }
        val up = kit.space.folder().resolve(link.removePrefix(url)).toFile()
        // The upload must hold a non-empty original and a non-empty preview, named with the
        // photo's index.
        assertTrue(File(up, "0_original.jpg").length() > 0 && File(up, "1_preview.jpg").length() > 0)
        kit.tapIcon("Close")
        until("delivery in the history") { kit.shows("Delivery history") }
        // Job 8: the project's form, in edit mode, lists the delivery; its row reopens the link.
        kit.tapIcon("Back to projects")
        // performSemanticsAction fires the long-click action on the project row without a touch
        // gesture.
        compose.onAllNodes(hasText("Mariage") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
        kit.settle(); kit.tap("2 photos sent")
        // The reopened overlay shows the same link that was published.
        assertTrue(kit.shows("Delivery link") && link in kit.texts())
    }
}
