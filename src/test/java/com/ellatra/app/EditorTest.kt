/*
 * Tests the photo editor end to end through MainActivity under Robolectric, reaching it by a first
 * run, a project over two camera photos, its gallery and the viewer. The editor is drawn over the
 * viewer and the gallery, so click waits for a matcher with await and then acts on the last
 * matching node. image hides the settings panel, renders the activity to a PNG and samples a grid
 * of pixels, so edits are compared as lists of colours. Each test builds its own AppKit in up and
 * closes it in down.
 */
package com.ellatra.app

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Issue 10: the editor, opened from a stand-in camera photo through projects → gallery → viewer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class], qualifiers = "w411dp-h891dp")
class EditorTest {
    /**
     * An empty rule: AppKit.launch starts the activity, so the rule only gives access to the
     * Compose nodes and the clock.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var kit: AppKit
    /**
     * A new kit per test brings a new online space and card folder, and it resets the static
     * caches its constructor clears.
     */
    @Before fun up() { kit = AppKit(compose) }
    @After fun down() = kit.close()

    /**
     * Tests look for this text with kit.shows to tell whether the look is on the current photo.
     */
    private val gala = "noirs mats" // what the editor shows while the look "Gala" is on the photo

    // The editor lies over the viewer, over the gallery: the last node found is the one on top.
    private fun click(m: SemanticsMatcher) {
        // Waits first, because nodes can appear only after background work, and onLast fails on an
        // empty set.
        await(m)
        // A failed scroll is ignored, since a node outside any scrollable container cannot be
        // scrolled to but can still be clicked.
        compose.onAllNodes(m).onLast().apply { runCatching { performScrollTo() } }.performClick()
        kit.settle()
    }
    /**
     * tap matches substrings, while exact needs the whole text. exact is used where one label is
     * contained in another, as with Save and "Save this look".
     */
    private fun tap(text: String) = click(hasText(text, substring = true) and hasClickAction())
    private fun exact(text: String) = click(hasText(text) and hasClickAction())
    private fun icon(desc: String) = click(hasContentDescription(desc) and hasClickAction())
    private fun await(m: SemanticsMatcher) {
        // Up to 60 checks, each followed by five settle rounds of 50 ms sleep. That is about 15 s
        // of sleeping before giving up, plus idling time.
        repeat(60) { if (compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()) return; kit.settle(5) }
        // The error lists every text on screen, to show what was there instead.
        error("not shown; texts: ${kit.texts()}")
    }
    /**
     * This label serves as the sign that the editor is open and on top.
     */
    private val editor = hasText("Import the edited photo")

    /** Opens [name] of the project's gallery in the viewer, then edits it, or ([select]) selects it. */
    private fun open(name: String, select: Boolean = false) {
        // The name may be a thumbnail's content description or visible text; either one is
        // accepted, as long as the node is clickable.
        val photo = (hasText(name, substring = true) or hasContentDescription(name)) and hasClickAction()
        click(photo)
        // Selecting leaves the viewer open, without the editor. Editing waits until the editor's
        // label appears.
        if (select) exact("Select") else { exact("Edit"); await(editor) }
    }

    /** First run, a project "Noces" over the camera's two photos, its gallery. */
    private fun gallery() {
        // The two photos are written before the camera is plugged in and the app launched, so the
        // gallery opened after the first run lists both.
        kit.photos(2); kit.camera.plugIn(kit.app); kit.launch(); kit.firstRun()
        kit.tap("New"); kit.type("Project name", "Noces"); kit.tap("Create project")
        // The rights attestation and its confirmation finish creating the project and open its
        // gallery.
        kit.tap("I certify"); kit.tap("Confirm")
    }

    /** The edited image as drawn, the panel hidden (a grid of its pixels). */
    private fun image(): List<Int> {
        // The panel is hidden so it does not cover the image in the screenshot. It is shown again
        // so that later taps still find its controls.
        icon("Hide settings")
        val f = File(kit.app.cacheDir, "shot.png").also { kit.png(it) }
        icon("Settings")
        val b = BitmapFactory.decodeFile(f.path)
        // Samples every sixth pixel on rows 60 to 792 and across the full width, so two images are
        // equal only if every sampled colour matches exactly.
        return (60 until 800 step 6).flatMap { y -> (0 until b.width step 6).map { x -> b.getPixel(x, y) } }
    }

    /**
     * Each step is compared with the previous image, so every control must visibly change the
     * picture. Undo must restore the rotated image, and Reset must restore base.
     */
    @Test fun looksSlidersCropAndRotationChangeTheImageUndoAndResetUndoThem() {
        gallery(); open("IMG_0001.JPG")
        val base = image()
        tap("Gala")
        val look = image().also { assertNotEquals(base, it) }
        tap("Light")
        // The first slider with range -1 to 1 at value 0 is clicked at 85 % of its width. If the
        // track spans the whole node, that is about -1 + 2 × 0.85 = +0.7.
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(0f, -1f..1f)))[0]
            .performTouchInput { click(percentOffset(0.85f, 0.5f)) }
        kit.settle()
        val lit = image().also { assertNotEquals(look, it) }
        tap("Crop"); tap("Right")
        val turned = image().also { assertNotEquals(lit, it) }
        // The 1:1 crop, applied after the rotation, is the step the following Undo removes.
        tap("1:1")
        assertNotEquals(turned, image())
        tap("Undo")
        assertEquals(turned, image())
        tap("Reset"); tap("Filters")
        assertEquals(base, image())
    }

    /**
     * The edit must survive Save, the activity's close and a relaunch, and its look carries over
     * to an unedited photo.
     */
    @Test fun theEditIsSavedAndComesBackWhenThePhotoIsReopened() {
        gallery(); open("IMG_0001.JPG")
        tap("Gala"); tap("Crop"); tap("Right"); tap("Filters")
        val edited = image()
        icon("Save")
        // The editor's label is gone, so Save closed the editor.
        assertFalse(kit.shows("Import the edited photo"))
        kit.scenario.close(); kit.launch()
        compose.mainClock.advanceTimeBy(2_000) // past the splash
        tap("Noces")
        open("IMG_0001.JPG")
        assertTrue(kit.shows(gala))
        // The reopened photo matches, pixel for pixel, the image sampled before Save, rotation
        // included.
        assertEquals(edited, image())
        // the look (not the rotation) is kept for photos not edited yet
        icon("Back"); icon("Close"); open("IMG_0002.JPG")
        // The second photo was never edited, yet it shows the look.
        assertTrue(kit.shows(gala))
    }

    @Test fun aSavedLookIsAppliedToAnotherPhotoThenDeleted() {
        gallery(); open("IMG_0001.JPG")
        tap("Gala"); tap("Save this look"); kit.type("Look name", "Mine"); exact("Save")
        icon("Back"); icon("Close"); open("IMG_0002.JPG")
        // The look is absent here, so the later check shows the saved look applied it.
        assertFalse(kit.shows(gala))
        val before = image()
        tap("My looks"); tap("Mine")
        assertTrue(kit.shows(gala))
        assertNotEquals(before, image())
        // After Delete, the message shows no saved look is left.
        tap("My looks"); icon("Delete")
        assertTrue(kit.shows("No saved looks."))
    }

    @Test fun syncToBatchGivesTheSelectionTheSameEdit() {
        // Photo 1 is selected and the viewer closed. Photo 2 is then selected and edited, so the
        // selection is expected to hold both when Apply to batch runs.
        gallery(); open("IMG_0001.JPG", select = true); icon("Close")
        open("IMG_0002.JPG", select = true); exact("Edit"); await(editor)
        tap("Gala"); tap("Apply to batch"); exact("Apply")
        icon("Back"); icon("Close"); open("IMG_0001.JPG")
        // Photo 1 was never opened in the editor, yet it carries the look.
        assertTrue(kit.shows(gala))
    }

    @Test fun anotherEditorGetsTheEditedPhotoAndItsFileComesBack() {
        gallery(); open("IMG_0001.JPG")
        tap("Crop"); tap("Right"); tap("Open in")
        lateinit var a: Activity
        kit.scenario.onActivity { a = it }
        // Robolectric records started activities instead of running them, so the chooser intent is
        // read back from the activity's shadow.
        val sent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        @Suppress("DEPRECATION") val edit = sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_EDIT, edit.action)
        // Decoding through the content URI shows the export is readable. The 640×480 photo turned
        // Right must come out taller than wide.
        val exported = kit.app.contentResolver.openInputStream(edit.data!!)!!.use { BitmapFactory.decodeStream(it) }
        assertTrue("the photo's rotation goes to the other editor", exported.height > exported.width)
        // The other editor hands its file back; later the same file is picked with "Import the edited photo".
        val back = File(kit.app.filesDir, "edited.jpg").apply { writeBytes(kit.card.resolve("IMG_0002.JPG").readBytes()) }
        // Plays the other editor: it finishes and hands back this file as its result.
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(back)))
        await(hasText("Send the edited photo"))
        compose.onAllNodesWithText("Send the edited photo", useUnmergedTree = true)[0].performClick(); kit.settle()
        assertTrue(kit.shows("Send the edited photo"))  // a tap on the sheet itself keeps it open
        // A tap on the topmost root at 200,150 px, away from the sheet, closes the sheet.
        compose.onAllNodes(isRoot()).onLast().performTouchInput { click(Offset(200f, 150f)) }
        kit.settle()
        assertFalse(kit.shows("Send the edited photo"))
        tap("Import the edited photo")
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(back)))
        await(hasText("Send the edited photo"))
        // Both returns, through the result and through the picker, must each leave a retouche_
        // copy in the cache's share folder, byte-identical to the returned file.
        val returned = File(kit.app.cacheDir, "share").listFiles { f -> f.name.startsWith("retouche_") }!!
        assertEquals(2, returned.size)
        returned.forEach { assertTrue(it.readBytes().contentEquals(back.readBytes())) }
    }
}
