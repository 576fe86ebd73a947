/*
 * Drives MainActivity's project screens under Robolectric through an AppKit on an empty compose
 * rule, and checks the results both on screen and in the GalleryViewModel's project list. Each
 * test starts from a launched app that has passed its first run. Private helpers chain taps into
 * flows such as creating a project, picking a calendar day or answering the rights dialog. Picker
 * results are returned by hand through the activity's shadow. The geocoder shadow returns whatever
 * GivenGeocoder.places holds, so a location test sets it before tapping.
 */
package com.ellatra.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.*
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import com.ellatra.app.domain.*
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast

/** The place names the device's geocoder gives in these tests. */
@Implements(Geocoder::class)
class GivenGeocoder {
    /**
     * Every shadowed lookup reads this list, whatever the coordinates, so a test fills it before
     * the app asks for a place.
     */
    companion object { var places = listOf<Address>() }
    /**
     * Ignores lat, lon and max and returns the whole list, so a request for one address still gets
     * every address that was set.
     */
    @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> = places
}

/** Job 8 from MainActivity: project list, the new/edit form, cover, sorting, "my location". */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class, GivenGeocoder::class], qualifiers = "w411dp-h891dp")
class ProjectsTest {
    /**
     * The rule launches no activity itself; up() starts the app through the kit.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var kit: AppKit
    @Before fun up() { kit = AppKit(compose); kit.launch(); kit.firstRun() }
    /**
     * The first test changes the JVM default zone, so the zone is captured here and restored in
     * down().
     */
    private val zone = TimeZone.getDefault()
    @After fun down() { kit.close(); TimeZone.setDefault(zone) }

    /**
     * onActivity runs the block against the live activity, so the lateinit is assigned before the
     * return reads it; the provider hands back the activity-scoped instance.
     */
    private fun vm(): GalleryViewModel {
        lateinit var vm: GalleryViewModel
        kit.scenario.onActivity { vm = ViewModelProvider(it)[GalleryViewModel::class.java] }
        return vm
    }
    /**
     * single throws when no project or more than one project has this name, so each test gives
     * every project a distinct name.
     */
    private fun project(name: String) = vm().projects.value.single { it.name == name }
    /** Taps in a dialog or popup window (touches reach only the activity's window here). */
    private fun press(text: String) {
        // Sends OnClick as a semantics action rather than a touch and takes the first match, so
        // the text has to be specific enough to hit only the intended node.
        compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        kit.settle()
    }
    /**
     * The gallery's back icon is the marker the tests use to tell that a project's gallery is
     * open.
     */
    private fun inGallery() = compose.onAllNodesWithContentDescription("Back to projects").fetchSemanticsNodes().isNotEmpty()
    /**
     * The leading space and trailing comma make " 3, " match day 3 only, not 13 or 23.
     */
    private fun pickDate(day: Int) { kit.tap("Date"); press(" $day, "); press("OK") }
    private fun attest() { kit.tap("I certify"); kit.tap("Confirm") }
    private fun create(name: String, day: Int) {
        kit.tap("New"); kit.type("Project name", name); pickDate(day); kit.tap("Create project")
        // The attestation is asked only the first time for each kind of use, so it is answered
        // only when it appears.
        if (kit.shows("Rights attestation")) attest()
        kit.tapIcon("Back to projects")
    }
    /** Answers the activity the app started for a result (a picker) with [uri]. */
    private fun answer(uri: Uri) {
        // Completes the app's latest startActivityForResult with RESULT_OK and an Intent carrying
        // uri, so it has to follow the tap that opened the picker.
        kit.scenario.onActivity { a ->
            shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        }
        kit.settle()
    }
    /**
     * Keeps only the two project names, in screen order, so the list shows how the projects are
     * sorted.
     */
    private fun order() = kit.texts().filter { it == "Early" || it == "Late" }

    @Test fun createdWithEverySectionThenOpensItsGallery() {
        val me = BillingIdentity("Studio Roy", "12345678900012", "1 rue Haute, Lyon", "FR12345678901", 20)
        // A billing identity is saved on the profile first so that "Use my details" has something
        // to copy into the form.
        vm().run { updateProfile(profile.value.copy(billing = me, status = BusinessStatus.SOCIETE)) }
        val logo = Uri.fromFile(kit.photos(1)[0])
        TimeZone.setDefault(TimeZone.getTimeZone("America/Montreal")) // the picked day, west of UTC too
        kit.tap("New")
        kit.type("Project name", "Noces Roy"); pickDate(12); kit.type("Place", "Lyon"); kit.type("Client", "Ana")
        kit.tap("RAW+JPEG"); kit.tap("Licence sale")
        // Replaces the text of the first editable node whose text contains "Price".
        compose.onAllNodes(hasSetTextAction() and hasText("Price", substring = true))[0].performTextReplacement("25")
        kit.tap("Use my details")
        assertTrue(kit.shows("[Studio Roy]"))
        kit.check(1) // watermark on
        kit.tap("Logo"); answer(logo)
        // The position grid: 3x3 unlabelled squares; the middle one.
        compose.onAllNodes(hasClickAction() and SemanticsMatcher("unlabelled") { n -> n.config.none { it.key.name in setOf("Text", "ContentDescription", "EditableText", "ToggleableState") } })[4].performScrollTo().performClick()
        // The first two sliders get 40 and 55, and these land in that order in WatermarkConfig's
        // two numbers.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).let { s ->
            s[0].performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
            s[1].performSemanticsAction(SemanticsActions.SetProgress) { it(55f) }
        }
        // After these taps the stored channels must be exactly QR, WHATSAPP and TELEGRAM, so QR is
        // kept without any tap and Email ends up out of the set.
        kit.tap("Email"); kit.tap("WhatsApp"); kit.tapIcon("Add apps"); kit.tap("Telegram")
        kit.tap("Create project")
        assertTrue(kit.shows("I hold written consent")) // commercial use
        attest()
        assertTrue(inGallery() && kit.shows("Noces Roy"))
        val p = project("Noces Roy")
        // The expected label is "12 " followed by the current month and year in English, so the
        // picker must open on the current month and the Montreal zone must not shift the day.
        val month = SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(Date())
        assertEquals(listOf("Lyon", "Ana", "12 $month"), listOf(p.place, p.client, p.dateLabel))
        assertEquals(ProjectSettings(CaptureFormat.RAW_JPEG, RightsMode.LICENSE_SALE, true, BusinessStatus.SOCIETE, 25, me,
            WatermarkConfig(true, logo.toString(), WatermarkPosition.MID_CENTER, 40, 55),
            setOf(DeliveryChannel.QR, DeliveryChannel.WHATSAPP, DeliveryChannel.TELEGRAM)), p.settings)
    }

    /**
     * Early is made on day 3 and Late on day 20; the default "Newest first" order lists Late above
     * Early.
     */
    @Test fun listSortsNewestOrOldestTakesACoverAndOpens() {
        assertTrue(kit.shows("No projects yet"))
        create("Early", 3); create("Late", 20)
        assertEquals(listOf("Late", "Early"), order())
        // The sort choices open in a popup, so the option is chosen with press rather than a
        // touch.
        kit.tap("Newest first"); press("Oldest first")
        assertEquals(listOf("Early", "Late"), order())
        val img = kit.photos(1)[0]
        // With "Oldest first" the first cover placeholder belongs to Early, and a long-click opens
        // the picker.
        compose.onAllNodesWithContentDescription("Add a cover")[0].performSemanticsAction(SemanticsActions.OnLongClick)
        answer(Uri.fromFile(img))
        // coverUri is read as a plain file path, and its bytes must equal those of the picked
        // photo.
        assertArrayEquals(img.readBytes(), File(project("Early").coverUri!!).readBytes())
        // Once Early has a cover, exactly one node is described by its name.
        assertEquals(1, compose.onAllNodesWithContentDescription("Early").fetchSemanticsNodes().size)
        kit.tap("Early")
        assertTrue(inGallery() && kit.shows("Early") && !kit.shows("Late"))
        assertEquals(1, compose.onAllNodesWithContentDescription("Project logo").fetchSemanticsNodes().size)
    }

    /**
     * In an edit, a blank name keeps the old name, while a blank place and a new client both
     * replace the stored values.
     */
    @Test fun editKeepsABlankNameOverwritesPlaceAndClient() {
        kit.tap("New"); kit.type("Project name", "Noces"); kit.type("Place", "Lyon"); kit.type("Client", "Ana")
        kit.tap("Create project"); attest(); kit.tapIcon("Back to projects")
        val before = project("Noces")
        // The edit form opens on a long-click of the project's card.
        compose.onAllNodes(hasText("Noces") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
        kit.settle()
        assertTrue(kit.shows("Edit") && kit.shows("[Noces]") && kit.shows("[Lyon]"))
        listOf("Project name" to "", "Place" to "", "Client" to "Léa").forEach { (f, v) ->
            compose.onAllNodes(hasSetTextAction() and hasText(f, substring = true))[0].performTextReplacement(v)
        }
        kit.tap("Save")
        assertTrue(kit.shows("Your events") && kit.shows("Noces"))
        // Only place and client change; the name, date and settings stay as they were in before.
        assertEquals(before.copy(place = "", client = "Léa"), project("Noces"))
    }

    /**
     * The first request is denied and must end in a toast; after a grant and a last-known GPS fix,
     * the geocoded locality fills Place.
     */
    @Test fun myLocationAsksPermissionThenFillsThePlace() {
        GivenGeocoder.places = listOf(Address(Locale.FRANCE).apply { locality = "Lyon" })
        kit.tap("New"); kit.tapIcon("My location")
        kit.scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
            // Delivers the denial straight to the activity's callback, using the request code the
            // app passed.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        kit.settle()
        assertEquals("Location unavailable", ShadowToast.getTextOfLatestToast())
        // The grant is made on the application, so the app's next permission check passes.
        shadowOf(kit.app).grantPermissions(ACCESS_COARSE_LOCATION)
        kit.scenario.onActivity { a -> // the device's last position, from the screen's context
            shadowOf(a.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.76; longitude = 4.83; time = System.currentTimeMillis() })
        }
        // The shadowed geocoder ignores the coordinates and returns the Lyon address set at the
        // start of the test.
        kit.tapIcon("My location")
        assertTrue(kit.shows("[Lyon]"))
    }

    @Test fun formRules() {
        kit.tap("New")
        // Invoicing off hides price and billing identity; "Add apps" lists the other channels.
        kit.check(0)
        // check(0) toggles the first switch; with invoicing off, neither the price nor the billing
        // identity is shown.
        assertFalse(kit.shows("Price per photo") || kit.shows("Use my details"))
        kit.tapIcon("Add apps"); assertTrue(listOf("Messenger", "Telegram", "Snap", "SMS").all(kit::shows))
        kit.tapIcon("Collapse"); assertFalse(kit.shows("Messenger"))
        // The attestation: Confirm needs the tick, Cancel creates nothing.
        kit.tap("Create project"); kit.tap("Confirm")
        // Confirm without the tick leaves the dialog open and stores nothing.
        assertTrue(kit.shows("Rights attestation") && vm().projects.value.isEmpty())
        kit.tap("Cancel")
        assertFalse(kit.shows("Rights attestation")); assertTrue(vm().projects.value.isEmpty())
        // Attested: a blank name and date give the defaults; commercial use is not asked again.
        kit.tap("Create project"); attest()
        // With no name and no date, the project is shown as "New project", dated "Today".
        assertTrue(inGallery() && kit.shows("New project") && kit.shows("Today"))
        kit.tapIcon("Back to projects"); kit.tap("New"); kit.tap("Create project")
        // The second project of the same kind of use skips the attestation, so two projects exist
        // straight after the tap.
        assertEquals(2, vm().projects.value.size)
        // Private use is attested apart, with its own text.
        kit.tapIcon("Back to projects"); kit.tap("New"); kit.tap("Non-commercial"); kit.tap("Create project")
        assertTrue(kit.shows("delivered for private, non-commercial use"))
    }
}
