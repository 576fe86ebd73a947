/*
 * Covers how MainActivity picks its first screen and moves between the start screens, and tests
 * the route functions behind that choice. UI tests set up stored state through the stores or
 * SharedPreferences before launching. They relaunch by closing the scenario and launching again,
 * sometimes with an Intent. Where the splash matters, the compose clock is frozen or moved forward
 * 2000 ms so its timed step can be seen and then passed. gateRules calls applyGateRoute,
 * applyUsbRoute and routeDepth directly on plain mutable state, with no activity.
 */
package com.ellatra.app

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ellatra.app.data.BackendConfig
import com.ellatra.app.data.BackendStore
import com.ellatra.app.data.LocaleStore
import com.ellatra.app.data.ProfileStore
import com.ellatra.app.domain.PhotographerProfile
import com.ellatra.app.domain.ProfileType
import com.ellatra.app.domain.ThemeMode
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.Locale

/** Issue 3: the start, the role gate, the account, the onboarding, the client home and the access check. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class], qualifiers = "w411dp-h891dp")
class StartNavigationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var kit: AppKit
    /**
     * Restored in down() in case switching the language changes the JVM default.
     */
    private val locale = Locale.getDefault()
    @Before fun up() { kit = AppKit(compose) }
    @After fun down() { kit.close(); Locale.setDefault(locale) }

    /**
     * Closing first means the new activity can rely only on what was saved.
     */
    private fun relaunch(intent: Intent? = null) { kit.scenario.close(); kit.launch(intent) }
    /**
     * Calls the back dispatcher directly, as a system back press would.
     */
    private fun back() { kit.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; kit.settle() }

    @Test fun firstRunKeepsTheOnboardingAndALaterStartGoesSplashThenProjects() {
        kit.launch(); kit.tap("Photographer")
        kit.type("Full name", "Ana Roy"); kit.type("E-mail", "ana@x.fr")
        kit.type("Password", "secret12"); kit.type("Confirm password", "secret12")
        // kit.mail opens the last link mailed to the address, which confirms the account before
        // sign-in.
        kit.check(); kit.tap("Create my account"); kit.mail("ana@x.fr")
        kit.tap("Done, sign me in"); kit.tap("Sign in"); kit.tap("Let's go")
        // The city is typed with surrounding spaces, and the stored city must read "Lyon" with the
        // spaces trimmed.
        kit.tap("Choose"); kit.tap("Freelance"); kit.type("E.g. Manchester", " Lyon "); kit.tap("Finish")
        assertTrue(kit.shows("Plans") && !kit.shows("Subscription")); kit.tap("Continue for free")  // the plans in onboarding mode
        // Four "Next" taps page through the presentation, followed by two "Get started" buttons.
        repeat(4) { kit.tap("Next") }; kit.tap("Get started"); kit.tap("Get started")
        assertTrue(kit.shows("No projects yet"))
        ProfileStore.load(kit.app).let { assertTrue(it.onboardingDone); assertEquals(ProfileType.INDEPENDANT, it.profileType); assertEquals("Lyon", it.city) }

        // With the clock frozen, the splash stays on screen after the relaunch so it can be
        // checked; moving it forward 2000 ms then lets the splash pass.
        compose.mainClock.autoAdvance = false
        relaunch()
        assertTrue(kit.shows("Aldous"))
        compose.mainClock.advanceTimeBy(2_000); compose.mainClock.autoAdvance = true; kit.settle()
        assertTrue(kit.shows("No projects yet"))
    }

    @Test fun aUsbAttachOpensTheGalleryAtLaunchAndWhileRunning() {
        kit.launch(); kit.firstRun()
        // Plugging in the camera while the app runs must switch to the gallery.
        kit.camera.plugIn(kit.app); kit.settle()
        assertTrue(kit.shows("This project"))
        back()
        assertTrue(kit.shows("No projects yet"))
        // Launching with the USB attach action must go straight to the gallery and skip the
        // splash.
        relaunch(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertTrue(kit.shows("This project") && !kit.shows("Aldous"))
    }

    @Test fun theClientOpensAPastedCodeAsTheDeliveryUrlAndBackReturnsToTheRoleGate() {
        kit.launch(); kit.tap("Client")
        relaunch()  // the role is kept
        // The "x/" prefix is dropped, and only AB12 appears in the opened address.
        kit.type("Paste the link", "x/AB12"); kit.tap("See my photos")
        // Reads the Intent the app started from the application's shadow instead of following it.
        shadowOf(kit.app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://www.studio.example/c/AB12", it.dataString)
        }
        kit.tapIcon("Back")
        assertTrue(kit.shows("You are…") && kit.shows("I'm getting my photos"))
    }

    @Test fun theAccountFormRefusesMailsAndOpensItsDocuments() {
        // An empty BackendConfig leaves the app without an online space, which the account form
        // reports.
        BackendStore.save(kit.app, BackendConfig())
        kit.launch(); kit.tap("Photographer")
        assertTrue(kit.shows("Online space not configured"))
        // Saves the kit server's URL and key; the relaunch picks them up.
        BackendStore.save(kit.app, BackendConfig(kit.space.url(), kit.space.anonKey))
        relaunch()
        kit.tap("terms of use")
        assertTrue(kit.shows("Terms of use") && kit.shows("These terms govern the use of the EllaTra app"))
        back()
        assertTrue(!kit.shows("These terms govern") && kit.shows("Create my account"))

        kit.type("Full name", "Ana Roy"); kit.type("E-mail", "ana@x.fr")
        kit.type("Password", "abc"); kit.type("Confirm password", "abc"); kit.check()
        kit.tap("Create my account")
        assertTrue(kit.shows("Password too short."))
        // Typing adds to what a field already holds: the confirmation becomes abcd against abc, so
        // the two no longer match.
        kit.type("Confirm password", "d"); kit.tap("Create my account")
        assertTrue(kit.shows("Passwords do not match."))
        // Both fields now read abcd1234, which is long enough and matches, so the mail is sent.
        kit.type("Password", "d1234"); kit.type("Confirm password", "1234"); kit.tap("Create my account")
        assertTrue(kit.shows("E-mail sent to ana@x.fr"))
        kit.tap("Resend the e-mail")
        assertTrue(kit.shows("E-mail sent again.") && kit.space.mailsTo("ana@x.fr").size == 2)
        kit.tap("Done, sign me in"); kit.tap("Forgot password?")
        // The last mail to the address must be the recovery one, marked by type=recovery.
        assertTrue(kit.shows("a reset link has just been sent") && "type=recovery" in kit.space.mailsTo("ana@x.fr").last())
        kit.tapIcon("Back")
        assertTrue(kit.shows("You are…"))
    }

    @Test fun anAccountBoundToAnotherDeviceShowsTheMaintenanceScreenUntilTransferred() {
        kit.launch(); kit.firstRun()
        // Removes device_key from the gunther_backend preferences, so the relaunch has no key
        // stored for this device.
        kit.app.getSharedPreferences("gunther_backend", Context.MODE_PRIVATE).edit().remove("device_key").commit()
        relaunch()
        assertTrue(kit.shows("Account in use on another device"))
        kit.tap("Use on this device")
        // Moving the account to this device leads on to the splash and then to the projects.
        assertTrue(!kit.shows("another device") && kit.shows("Aldous"))
        compose.mainClock.advanceTimeBy(2_000); kit.settle()
        assertTrue(kit.shows("No projects yet"))
    }

    @Test fun theChosenLanguageAndThemeApplyAtStart() {
        LocaleStore.save(kit.app, "fr")
        ProfileStore.save(kit.app, PhotographerProfile(theme = ThemeMode.NIGHT))
        // The language and theme are saved before launch, so both are read at start.
        kit.launch()
        assertTrue("Vous êtes…" in kit.texts() && "Photographe" in kit.texts())
        val png = File(kit.app.cacheDir, "night.png").also { kit.png(it) }
        // Samples pixel (200, 800) of the screenshot and compares it with a fixed ARGB value.
        assertEquals(0xFF0E0E0D.toInt(), BitmapFactory.decodeFile(png.path).getPixel(200, 800))
    }

    /** The gate rules of RouteEffects.kt and the depths that back and the transitions follow. */
    @Test fun gateRules() {
        // Starts away from the entry screens so each call's effect can be seen.
        val route = mutableStateOf(Route.GALLERY)
        applyGateRoute(Route.AUTH, true, route); assertEquals(Route.AUTH, route.value)       // a gate wins
        applyGateRoute(null, false, route); assertEquals(Route.SPLASH, route.value)         // entry screen → splash
        route.value = Route.WELCOME
        applyGateRoute(null, true, route); assertEquals(Route.GALLERY, route.value)         // … or gallery after USB
        route.value = Route.PRESENTATION
        applyGateRoute(null, false, route); assertEquals(Route.PRESENTATION, route.value)   // the first run goes on
        applyUsbRoute(null, mutableIntStateOf(0), route); assertEquals(Route.PRESENTATION, route.value)
        applyUsbRoute(Route.AUTH, mutableIntStateOf(1), route); assertEquals(Route.PRESENTATION, route.value)
        // With no gate, a count of 0 keeps the route and 2 moves it to the gallery; with a gate, a
        // count of 1 keeps it too.
        applyUsbRoute(null, mutableIntStateOf(2), route); assertEquals(Route.GALLERY, route.value)
        // back: depth 3 → settings, depth 2 → projects; depth ≤ 1 leaves the app
        assertEquals(setOf(Route.BILLING, Route.STATS, Route.SUBSCRIPTION, Route.ADMIN), Route.entries.filter { routeDepth(it) == 3 }.toSet())
        assertEquals(setOf(Route.NEW_PROJECT, Route.GALLERY, Route.SETTINGS), Route.entries.filter { routeDepth(it) == 2 }.toSet())
    }
}
