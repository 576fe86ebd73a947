package com.ellatra.app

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
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatra.app.data.BackendConfig
import com.ellatra.app.data.BackendStore
import com.ellatra.stubs.camera.StandInCamera
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import onlinespace.OnlineSpace
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the app as a user would (README): MainActivity under Robolectric, with the stand-in camera
 * plugged in (a few photos) and the online-space stand-in on 127.0.0.1, which the app reaches
 * through its own online-space setting. Saves a PNG of what the activity draws and prints the
 * screen's texts, then plays the steps of -Dsteps ("tap:Text|type:Field=value|check:N|mail:address|...":
 * check taps the N-th checkbox or switch, mail opens the last link mailed to that address), each
 * followed by its texts and PNG (target/start/).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class], qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val space = OnlineSpace(0)
        BackendStore.save(app, BackendConfig(space.url(), space.anonKey))
        val card = File(app.cacheDir, "camera/DCIM").apply { mkdirs() }
        for (i in 1..3) File(card, "IMG_000$i.JPG").outputStream().use {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
                .apply { eraseColor(Color.rgb(60 * i, 120, 200 - 50 * i)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        StandInCamera(card.parentFile!!).plugIn(app)
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val steps = System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }
            show(scenario, out, 0, "start")
            steps.forEachIndexed { i, step ->
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    // Like a user, taps what can be tapped, scrolled into view first.
                    "tap" -> (compose.onAllNodes(hasText(arg, substring = true) and hasClickAction())
                        .takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: compose.onAllNodesWithText(arg, substring = true))[0]
                        .apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> arg.split('=', limit = 2).let { (field, value) ->
                        compose.onAllNodes(hasSetTextAction() and hasText(field, substring = true))[0].performTextInput(value)
                    }
                    "check" -> compose.onAllNodes(isToggleable())[arg.toIntOrNull() ?: 0].performClick()
                    // The user opens the last link the online space mailed to this address.
                    "mail" -> (URL(space.mailsTo(arg).last()).openConnection() as HttpURLConnection).responseCode
                    else -> error("unknown step $step")
                }
                show(scenario, out, i + 1, step)
            }
        }
        space.close()
    }

    /** Lets the app settle, then prints the texts on screen and saves a PNG of the activity. */
    private fun show(scenario: ActivityScenario<MainActivity>, out: File, n: Int, step: String) {
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); Thread.sleep(50) }
        println("== $n: $step")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach { texts(it) }
        scenario.onActivity { a ->
            val v = a.window.decorView
            val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            File(out, "%02d.png".format(n)).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun texts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
        node.children.forEach { texts(it) }
    }
}
