package com.ellatra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Starts the app as a user would (README): MainActivity under Robolectric, with the stand-in camera
 * plugged in (three photos) and the online-space stand-in on 127.0.0.1, which the app reaches
 * through its own online-space setting. Saves a PNG of what the activity draws and prints the
 * screen's texts, then plays the steps of -Dsteps ("tap:Text|type:Field=value|check:N|mail:address"):
 * check taps the N-th checkbox or switch, mail opens the last link mailed to that address. Each step
 * is followed by its texts and PNG (-Dstart.out, default target/start/).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class], qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val kit = AppKit(compose)
        kit.photos(3)
        kit.camera.plugIn(kit.app)
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        kit.launch()
        val steps = System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }
        (listOf("start") + steps).forEachIndexed { n, step ->
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "start" -> {}
                "tap" -> kit.tap(arg)
                "type" -> arg.split('=', limit = 2).let { (field, value) -> kit.type(field, value) }
                "check" -> kit.check(arg.toIntOrNull() ?: 0)
                "mail" -> kit.mail(arg)
                else -> error("unknown step $step")
            }
            println("== $n: $step")
            kit.texts().forEach { println("  $it") }
            kit.png(File(out, "%02d.png".format(n)))
        }
        kit.close()
    }
}
