/*
 * Exercises the settings area of MainActivity under Robolectric. Each test checks what is shown,
 * what the GalleryViewModel's profile holds, or pixels from a screenshot. Helpers find nodes by
 * exact text, editable text or content description, then try to scroll to them and ignore the
 * error when the node can't scroll, then act and let the app settle. Restart tests close the
 * scenario, launch again and pass the splash by moving the compose clock forward 2000 ms. Import
 * tests create photos and plug in kit.camera before launching.
 */
package com.ellatra.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.ellatra.app.domain.BusinessStatus
import com.ellatra.app.domain.PaymentKind
import com.ellatra.app.domain.ProtectionMark
import com.ellatra.app.gallery.GalleryViewModel
import com.ellatra.app.ui.DarkColors
import com.ellatra.app.ui.LightColors
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import onlinespace.OnlineSpace
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Issue 11: settings (job 13), billing, statistics, subscription and admin (job 14), from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class], qualifiers = "w411dp-h891dp")
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var kit: AppKit
    /**
     * No app is launched here, because some tests must create photos and plug in the camera before
     * launching.
     */
    @Before fun up() { kit = AppKit(compose) }
    @After fun down() = kit.close()

    /**
     * performScrollTo fails for a node that has no scrollable parent; runCatching swallows that
     * failure so the click still happens.
     */
    private fun icon(desc: String) { compose.onNodeWithContentDescription(desc).apply { runCatching { performScrollTo() } }.performClick(); kit.settle() }
    private fun settings() { kit.launch(); kit.firstRun(); icon("Settings") }
    /** Lets the splash's delay pass, then the app settle. */
    private fun splash() { compose.mainClock.advanceTimeBy(2000); kit.settle() }
    /**
     * Finds the first editable field whose whole text equals old, so retype("0", …) hits the first
     * field that holds exactly 0, and the order on screen matters.
     */
    private fun retype(old: String, new: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(old))[0].apply { runCatching { performScrollTo() } }.performTextReplacement(new)
        kit.settle()
    }
    /** Taps the first (a choice) or last (a dialog's button, drawn over the screen) button showing exactly [text]. */
    private fun exact(text: String, last: Boolean = false) {
        // With one match, first and last are the same node; with no match the index is 0 or -1 and
        // the lookup fails.
        compose.onAllNodes(hasText(text) and hasClickAction()).let { it[if (last) it.fetchSemanticsNodes().size - 1 else 0] }
            .apply { runCatching { performScrollTo() } }.performClick()
        kit.settle()
    }
    private fun confirm(text: String) = exact(text, last = true)
    /**
     * Reads the activity-scoped view model inside onActivity, as in the project tests.
     */
    private fun vm(): GalleryViewModel { lateinit var vm: GalleryViewModel; kit.scenario.onActivity { vm = ViewModelProvider(it)[GalleryViewModel::class.java] }; return vm }
    /** Colour of the screen's bottom-left corner, where the page's paper shows. */
    private fun paper(): Int = File(kit.app.cacheDir, "shot.png").let { kit.png(it); BitmapFactory.decodeFile(it.path).run { getPixel(2, height - 2) } }
    private fun newProject(name: String) {
        kit.tap("New"); kit.type("Project name", name); kit.tap("Create project")
        if (kit.shows("I certify")) { kit.tap("I certify"); kit.tap("Confirm") } // asked once per kind of use
    }
    private fun signIn() { kit.tap("Already have"); kit.type("E-mail", "ana@x.fr"); kit.type("Password", "secret12"); kit.tap("Sign in") }

    // Job 13: every field typed or chosen in Settings is shown again after the app is restarted.
    @Test fun settingsFieldsAreKeptAfterRestart() {
        settings(); kit.tap("Identity"); kit.tap("Payment")
        // Each old value is what the form showed before the edit, which is how retype finds the
        // field.
        retype("Ana Roy", "Ana Lee"); retype("ana@x.fr", "studio@x.fr"); retype("0", "20"); retype("15", "25")
        kit.tap("+ Instagram"); kit.type("@handle", "ana.photo")
        val typed = listOf("Business name" to "Studio Ana", "Name or company" to "Ana SARL", "SIRET" to "12345678900011",
            "Address" to "1 rue Haute", "VAT number" to "FR123", "PayPal e-mail" to "pay@x.fr", "IBAN" to "FR7630001")
        typed.forEach { (field, value) -> kit.type(field, value) }
        // In order: the logo as protection mark, the company status, IBAN as preferred payment,
        // the first switch (checked below as stripeConnected), and the 2 GB cache, which is stored
        // as 2048 MB.
        exact("Logo"); exact("Company"); exact("IBAN"); kit.check(); exact("2 GB")

        // Closing the scenario and launching again builds a new activity, so everything checked
        // afterwards must come from what the app saved.
        kit.scenario.close(); kit.launch(); splash(); icon("Settings"); kit.tap("Identity"); kit.tap("Payment")
        val shown = kit.texts()
        (listOf("Ana Lee", "studio@x.fr", "20", "25", "ana.photo") + typed.map { it.second }).forEach { assertTrue(it, "[$it]" in shown) }
        assertTrue("Instagram" in shown && "Your logo is used as the protection mark." in shown)
        val p = vm().profile.value
        assertEquals(listOf(BusinessStatus.SOCIETE, PaymentKind.IBAN, true, ProtectionMark.LOGO, 2048),
            listOf(p.status, p.payment.preferred, p.payment.stripeConnected, p.protectionMark, p.offlineCacheMB))
    }

    // Night repaints the page at once; French recreates the app in French, still at night.
    @Test fun themeAndLanguageSwitchTheShownApp() {
        settings()
        // Compares the corner pixel with each theme's paper colour converted to an ARGB int.
        assertEquals(LightColors.paper.toArgb(), paper())
        kit.tap("Night")
        assertEquals(DarkColors.paper.toArgb(), paper())
        // Français recreates the app, which goes through the splash again; the pixel check after
        // it shows the night theme survived.
        kit.tap("Français"); splash()
        assertTrue(kit.texts().toString(), kit.shows("Aucun projet"))
        assertEquals(DarkColors.paper.toArgb(), paper())
    }

    // The online space is reached only through its settings: emptied, the app says it is not connected;
    // given the stand-in's URL and key again, sign-in after sign-out works.
    @Test fun onlineSpaceSetInSettingsAllowsSignIn() {
        settings(); kit.tap("Online space")
        // Both fields are found by their current values, the kit server's URL and key, and then
        // emptied.
        retype(kit.space.url(), ""); retype(kit.space.anonKey, ""); kit.tap("Reconnect")
        assertTrue(kit.shows("Not connected"))
        // The emptied fields can now only be found by their placeholder text.
        kit.type("https://xxxx.supabase.co", kit.space.url()); kit.type("Public key", kit.space.anonKey); kit.tap("Connect")
        assertTrue(kit.shows("Connected") && !kit.shows("Not connected"))
        // The dialog's button has the same text as the one that opened it, so confirm picks the
        // last match.
        kit.tap("Sign out"); confirm("Sign out")
        signIn(); splash()
        assertTrue(kit.texts().toString(), kit.shows("No projects yet"))
    }

    // Sign-out and account deletion ask first; cancelled, nothing happens; deleted, the account can't sign in.
    @Test fun accountActionsGoThroughTheirConfirmations() {
        settings()
        kit.tap("Sign out"); assertTrue(kit.shows("Sign out?")); confirm("Cancel")
        kit.tap("Delete my account"); assertTrue(kit.shows("Delete the account?")); confirm("Cancel")
        assertTrue(!kit.shows("Delete the account?") && kit.shows("Delete my account"))
        kit.tap("Delete my account"); confirm("Delete")
        signIn(); splash()
        // After the deletion, sign-in must stay on the sign-in screen and never reach the project
        // list.
        assertFalse(kit.shows("No projects yet"))
        assertTrue(kit.shows("Sign in"))
    }

    // Usage shows what the imports wrote, in all and per project; clearing the project, or all, empties it.
    @Test fun storageShowsImportedPhotosAndClears() {
        // Selects the named files in the camera list, imports them, and goes back to Settings,
        // where the usage is shown.
        fun import(vararg names: String) {
            kit.tap("Choose"); names.forEach { icon(it) }; icon("Import to phone"); kit.settle(40)
            icon("Back to projects"); icon("Settings")
        }
        kit.photos(3); kit.camera.plugIn(kit.app); kit.launch(); kit.firstRun()
        newProject("Wedding"); import("IMG_0001.JPG", "IMG_0002.JPG")
        // Sums every file under filesDir/imports and filesDir/raws; this byte total is what the
        // usage screen must show.
        val bytes = listOf("imports", "raws").sumOf { d -> File(kit.app.filesDir, d).walk().filter { it.isFile }.sumOf { it.length() } }
        assertTrue(bytes > 0)
        // The same total appears twice, once for all projects and once for the only project.
        assertEquals(2, kit.texts().count { it == "$bytes B" })
        assertTrue(kit.shows("2 photos") && kit.shows("Wedding"))
        // hasText matches exactly, so this hits "Clear" and never "Clear all".
        exact("Clear")
        assertTrue("0 B" in kit.texts() && !kit.shows("Wedding"))
        // The project is reopened and one photo imported, so that "Clear all" has something to
        // empty.
        icon("Back"); kit.tap("Wedding"); import("IMG_0003.JPG")
        assertTrue(kit.shows("Wedding"))
        kit.tap("Clear all")
        assertTrue("0 B" in kit.texts() && kit.shows("0 photos") && !kit.shows("Wedding"))
    }

    // Issue 14: a project's photo count is its photos on the phone, in the list, statistics and billing (15 € a photo).
    @Test fun aProjectsPhotoCountFollowsItsPhotosOnThePhone() {
        // Checks one count in three places: the list's " · n photo(s)" suffix, Wedding followed by
        // n in Statistics, and three amounts of 15n € in Billing; for n = 2 that is " · 2 photos"
        // and three "30 €".
        fun figures(n: Int) {
            icon("Back to projects")
            assertTrue(kit.texts().toString(), kit.texts().any { it.endsWith(" · $n photo" + if (n == 1) "" else "s") })
            icon("Settings"); kit.tap("Statistics")
            // zipWithNext pairs each text with the one after it, so the project name must appear
            // right before its count.
            assertTrue(kit.texts().toString(), ("Wedding" to "$n") in kit.texts().zipWithNext())
            icon("Back"); kit.tap("Billing")
            assertEquals(kit.texts().toString(), 3, kit.texts().count { it == "${n * 15} €" })
            // Ends back in the project's gallery, so the next step can act on its photos.
            icon("Back"); icon("Back"); kit.tap("Wedding")
        }
        kit.photos(2); kit.camera.plugIn(kit.app); kit.launch(); kit.firstRun()
        newProject("Wedding"); kit.tap("Choose"); icon("IMG_0001.JPG"); icon("IMG_0002.JPG"); icon("Import to phone"); kit.settle(40)
        icon("Project menu"); kit.tap("Close project")
        figures(2)
        // Deleting one of the two photos must bring every figure down to 1.
        kit.tap("Choose"); icon("IMG_0001.JPG"); icon("Delete selection"); confirm("Delete"); kit.settle(10)
        figures(1)
        // Clearing the project cache removes the remaining photo from the phone, so every figure
        // drops to 0.
        icon("Project menu"); kit.tap("Clear project cache"); confirm("OK"); kit.settle(10)
        figures(0)
    }

    // Job 14: billing, statistics and subscription figures come from the projects and profile made here;
    // the stand-in never answers admin, so the admin entry stays hidden.
    @Test fun billingStatsAndSubscriptionShowTheTestsFigures() {
        kit.launch(); kit.firstRun()
        // Alpha is closed and Beta left open, which Statistics must show as one Delivered and one
        // In progress.
        newProject("Alpha"); icon("Project menu"); kit.tap("Close project"); icon("Back to projects")
        newProject("Beta"); icon("Back to projects")
        icon("Settings"); exact("Company"); kit.tap("Payment"); kit.type("PayPal e-mail", "pay@x.fr")
        assertTrue(kit.shows("Free") && !kit.shows("Administration"))
        kit.tap("Billing")
        val bill = kit.texts()
        assertTrue(bill.toString(), listOf("Company", "PayPal · pay@x.fr", "Alpha", "Beta").all { it in bill })
        // Each project's billing line ends with its payment state; one must be collected and the
        // other still awaiting payment.
        assertTrue(bill.any { it.endsWith("· Collected") } && bill.any { it.endsWith("Awaiting payment") })
        icon("Back"); kit.tap("Statistics")
        val stats = kit.texts().zipWithNext()
        assertTrue(stats.toString(), listOf("Projects" to "2", "Delivered" to "1", "In progress" to "1").all { it in stats })
        icon("Back")
        // Marks the account active on the kit's server; stepping the scenario through STARTED and
        // RESUMED replays start and resume, so the change can take effect without a relaunch.
        OnlineSpace.makeActive(kit.space, "ana@x.fr")
        kit.scenario.moveToState(Lifecycle.State.STARTED); kit.scenario.moveToState(Lifecycle.State.RESUMED); kit.settle()
        kit.tap("Subscription")
        assertTrue(("Current plan" to "Unlimited") in kit.texts().zipWithNext())
        // The cancellation dialog's button is drawn over the screen, so the last match is taken.
        kit.tap("Cancel subscription"); confirm("Confirm cancellation")
        assertTrue(kit.shows("Cancellation recorded."))
    }
}
