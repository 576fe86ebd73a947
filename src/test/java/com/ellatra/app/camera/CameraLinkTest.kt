package com.ellatra.app.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.ellatra.stubs.camera.StandInCamera
import com.ellatra.stubs.camera.StandInMtpDevice
import com.ellatra.stubs.camera.StandInUsbManager
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The link against the stand-in camera: attach, cards, photos and thumbnails, live shot, reads, unplug. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMtpDevice::class, StandInUsbManager::class])
class CameraLinkTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Random pixels on every fourth row and column, seeded by the colour, make each photo's JPEG
     * bytes distinct; the colour itself is only used as the seed, never drawn.
     */
    private fun jpegBytes(color: Int, w: Int = 1600, h: Int = 1200): ByteArray {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val r = java.util.Random(color.toLong())
        for (y in 0 until h step 4) for (x in 0 until w step 4) b.setPixel(x, y, r.nextInt() or 0xFF000000.toInt())
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Polls cond every 50 ms for up to 40 seconds, idling the Robolectric main looper first so
     * posted work is delivered, and fails with the label on timeout.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timeout: $what")
            Thread.sleep(50)
        }
    }

    @Test fun attachListReadUnplug() {
        val app = RuntimeEnvironment.getApplication()
        val dir = tmp.newFolder("cam")
        val sd1 = File(dir, "SD1").apply { mkdirs() }
        val sd2 = File(dir, "SD2").apply { mkdirs() }
        // Base time for the modification times below: they set the newest-first order, with SD2's
        // only photo 100 s older than anything on SD1.
        val t = 1_700_000_000_000L
        File(sd1, "IMG_0001.JPG").apply { writeBytes(jpegBytes(Color.RED)); setLastModified(t) }
        File(sd1, "IMG_0002.JPG").apply { writeBytes(jpegBytes(Color.GREEN)); setLastModified(t + 1000) }
        // The .CR2 file holds JPEG bytes; the test only checks that raw reads return the file's
        // exact bytes.
        File(sd1, "IMG_0003.CR2").apply { writeBytes(jpegBytes(Color.BLUE)); setLastModified(t + 2000) }
        File(sd2, "IMG_0100.JPG").apply { writeBytes(jpegBytes(Color.YELLOW)); setLastModified(t - 100_000) }
        val camera = StandInCamera(dir)
        val link = CameraLink(app)
        var attached = 0
        link.setOnAttached { attached++ }
        link.start()
        assertEquals(LinkState.NoDevice, link.state.value)
        camera.plugIn(app)
        // Only SD1's three photos are expected here, so SD1, the card holding the newest photos,
        // is the one selected on attach.
        until("connected + 3 photos") { link.state.value is LinkState.Connected && link.photos.value.size == 3 }
        assertEquals(1, attached)
        assertEquals(2, link.cards.value.size)
        // Newest first: 0003 at t + 2000, 0002 at t + 1000, 0001 at t.
        assertEquals(listOf("IMG_0003.CR2", "IMG_0002.JPG", "IMG_0001.JPG"), link.photos.value.map { it.name })
        assertTrue(link.photos.value.all { it.thumbnail != null })
        until("listening") { (link.state.value as? LinkState.Connected)?.listeningLive == true }
        // Written only after the link reports it is listening, so the file is picked up as a live
        // shot rather than by the first listing.
        File(sd1, "IMG_0004.JPG").apply { writeBytes(jpegBytes(Color.CYAN)); setLastModified(t + 3000) }
        until("live shot") { link.photos.value.any { it.name == "IMG_0004.JPG" && it.live } }
        assertEquals("IMG_0004.JPG", link.photos.value.first().name)
        val jpg = link.photos.value.first { it.name == "IMG_0002.JPG" }
        val raw = link.photos.value.first { it.name == "IMG_0003.CR2" }
        runBlocking {
            val (bmp, _) = link.loadFullSize(jpg)
            // fetchRawBytes, fetchExportBytes and fetchJpeg must each return the card file byte
            // for byte.
            assertArrayEquals(File(sd1, "IMG_0003.CR2").readBytes(), link.fetchRawBytes(raw))
            assertArrayEquals(File(sd1, "IMG_0002.JPG").readBytes(), link.fetchExportBytes(jpg))
            assertArrayEquals(File(sd1, "IMG_0002.JPG").readBytes(), link.fetchJpeg(jpg))
        }
        // Picks whichever card is not selected, here SD2, whose only photo is IMG_0100.JPG.
        link.selectCard(link.cards.value.first { it.id != link.selectedCard.value }.id)
        until("card 2") { link.photos.value.map { it.name } == listOf("IMG_0100.JPG") }
        link.refresh()
        // Waits for refreshing to drop back to false before the unplug.
        until("refreshed") { !link.refreshing.value }
        camera.unplug(app)
        until("unplugged") { link.state.value == LinkState.NoDevice }
        link.stop()
    }
}
