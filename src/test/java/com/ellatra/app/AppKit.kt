package com.ellatra.app

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatra.app.data.BackendConfig
import com.ellatra.app.data.BackendStore
import com.ellatra.stubs.camera.StandInCamera
import onlinespace.OnlineSpace
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Drives MainActivity as a user would, with the stand-ins of stubs/: the online space on
 * 127.0.0.1, which the app reaches through its own online-space setting, and a camera whose card
 * is a folder of photos. The test class needs
 * `@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class])`.
 */
class AppKit(private val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val space = OnlineSpace(0)
    val card = File(app.cacheDir, "camera/DCIM").apply { mkdirs() }
    val camera = StandInCamera(card.parentFile!!)
    lateinit var scenario: ActivityScenario<MainActivity>

    init {
        BackendStore.save(app, BackendConfig(space.url(), space.anonKey))
        // FileProvider keeps the first test's folders for the whole JVM; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // So does the activity's view-model factory keep the first test's Application (and its data).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Puts [n] JPEGs of distinct colours on the camera's card, oldest first. */
    fun photos(n: Int, first: Int = 1) = (first until first + n).map { i ->
        File(card, "IMG_%04d.JPG".format(i)).apply {
            outputStream().use {
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
                    .apply { eraseColor(Color.rgb(40 * i % 256, 120, 200 - 30 * i % 200)) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            setLastModified(1_700_000_000_000L + i * 1000L)
        }
    }

    fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
        settle()
    }

    /** Lets the app's main thread, background work and Compose settle. */
    fun settle(rounds: Int = 20) =
        repeat(rounds) { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); Thread.sleep(50) }

    /** Like a user, taps what can be tapped, scrolled into view first. */
    fun tap(text: String) {
        val clickable = compose.onAllNodes(hasText(text, substring = true) and hasClickAction())
        (clickable.takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: compose.onAllNodesWithText(text, substring = true))[0]
            .apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /** Taps the [n]-th thing on screen described as [description] (an icon, a thumbnail). */
    fun tapIcon(description: String, n: Int = 0) {
        compose.onAllNodesWithContentDescription(description)[n].apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    fun type(field: String, value: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(field, substring = true))[0]
            .apply { runCatching { performScrollTo() } }.performTextInput(value)
        settle()
    }

    /** Taps the [n]-th checkbox or switch on screen. */
    fun check(n: Int = 0) {
        compose.onAllNodes(isToggleable())[n].apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /** The user opens the last link the online space mailed to [address]. */
    fun mail(address: String) {
        (URL(space.mailsTo(address).last()).openConnection() as HttpURLConnection).responseCode
        settle()
    }

    /** Every text on screen (fields as [value]), in drawing order. */
    fun texts(): List<String> = mutableListOf<String>().also { out ->
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.children.forEach { walk(it) }
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach { walk(it) }
    }

    fun shows(text: String) = texts().any { text in it }

    /** What the activity draws, as a PNG. */
    fun png(file: File) = scenario.onActivity { a ->
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A first run, in English: role gate, sign-up, e-mail link, sign-in, welcome, onboarding (skipped),
     *  plans, presentation and guide, up to the projects. */
    fun firstRun(email: String = "ana@x.fr", password: String = "secret12") {
        tap("Photographer")
        type("Full name", "Ana Roy"); type("E-mail", email)
        type("Password", password); type("Confirm password", password)
        check(); tap("Create my account")
        mail(email)
        tap("Done, sign me in"); tap("Sign in")
        tap("Let's go"); tap("Skip"); tap("Continue for free")
        repeat(4) { tap("Next") }
        tap("Get started"); tap("Get started")
    }

    fun close() {
        if (::scenario.isInitialized) scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
        space.close()
    }
}
