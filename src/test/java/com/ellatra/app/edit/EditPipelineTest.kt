/*
 * Checks ImageExport.renderFinal, exportJpeg and withProtection, applyEditedBitmap and FlashEngine
 * on small synthetic bitmaps whose colours make each effect measurable from a few pixels.
 * FlashEngine.init runs before every test to load the lookup tables from the app's assets. The LUT
 * test re-initialises it with a context whose assets come from a zip built on the fly. Geometry
 * checks compare sizes and where each half of a two-colour picture lands; colour checks compare
 * channel values within small tolerances.
 */
package com.ellatra.app.edit

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.domain.WatermarkPosition
import com.ellatra.app.gallery.applyEditedBitmap
import com.ellatra.app.util.ImageExport
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The edit pipeline the gallery runs to render, repaint and export an edited photo, on real pixels. */
@RunWith(RobolectricTestRunner::class)
class EditPipelineTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before fun luts() = FlashEngine.init(app)

    /**
     * f receives x = it % w and y = it / w, filling the bitmap row by row.
     */
    private fun pic(w: Int, h: Int, f: (Int, Int) -> Int): Bitmap =
        Bitmap.createBitmap(IntArray(w * h) { f(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)
    /**
     * All pixels row by row, for whole-image comparisons.
     */
    private fun Bitmap.px() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    private fun Bitmap.rgb(x: Int, y: Int) = getPixel(x, y).let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }
    /**
     * max bounds the output's longer edge: 400×200 rendered with 100 comes out 100×50, while the
     * 4096 default leaves these pictures at full size.
     */
    private fun render(src: Bitmap, e: EditState, max: Int = 4096) = ImageExport.renderFinal(src, e, max)

    @Test fun exportWritesTheSizeAskedUpright() = runBlocking {
        val jpeg = ByteArrayOutputStream().also { out ->
            pic(800, 400) { x, _ -> if (x < 400) Color.RED else Color.BLUE }.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }.toByteArray()
        // APP1 Exif, little-endian IFD0 with one entry: Orientation (0x0112) = 6, turn 90° clockwise.
        val app1 = "FFE1002245786966000049492A0008000000010012010300010000000600000000000000"
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The APP1 segment is spliced right after the 2-byte SOI marker, ahead of the encoder's
        // own segments.
        val file = ImageExport.exportJpeg(app, jpeg.copyOfRange(0, 2) + app1 + jpeg.copyOfRange(2, jpeg.size),
            EditState(), "IMG_1.JPG", maxEdge = 300)!!
        val out = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // 800×400 scaled to a 300 max edge gives 300×150, then the 90° turn gives 150×300.
        assertEquals(150 to 300, out.width to out.height)
        // The clockwise turn puts the red left half on top and the blue half at the bottom, with
        // tolerances for JPEG loss.
        assertTrue(out.rgb(75, 40).let { it[0] > 200 && it[2] < 60 } && out.rgb(75, 260).let { it[0] < 60 && it[2] > 200 })
    }

    @Test fun everyLookAndSliderMovesThePhotoAsNamed() {
        val src = pic(64, 64) { x, _ -> if (x < 32) Color.rgb(128, 128, 128) else Color.rgb(200, 120, 60) }
        // Every look across all categories must change at least one pixel; the look's name is the
        // failure message.
        for (l in Looks.categories.flatMap { it.looks }) {
            assertFalse(l.name, render(src, EditState(look = l)).px().contentEquals(src.px()))
        }
        fun look(n: String) = render(src, EditState(look = Looks.byName(n)))
        // Doré warms the grey half (red above blue), the next look cools it, and Franc turns the
        // orange half into equal channels.
        assertTrue(look("Doré").rgb(16, 32).let { it[0] > it[2] })
        assertTrue(look("Christian Dard").rgb(16, 32).let { it[0] < it[2] })
        assertEquals(1, look("Franc").rgb(48, 32).distinct().size)
        val vignetted = render(src, EditState(vignette = 1f))
        // Full vignette darkens the corner below 100 red, while the pixel at (16, 32), a quarter
        // of the way in, keeps its colour exactly.
        assertTrue(vignetted.rgb(0, 0)[0] < 100 && vignetted.getPixel(16, 32) == src.getPixel(16, 32))
    }

    @Test fun flashLookRunsItsLutAndRelief() {
        val src = pic(64, 64) { x, _ -> if (x < 32) Color.rgb(205, 205, 205) else Color.rgb(220, 220, 220) }
        val out = applyEditedBitmap(EditState(look = Looks.byName("Encre")), src)!!
        // 33³ grid points times three bytes each is 107 811 bytes.
        assertEquals(33 * 33 * 33 * 3, FlashEngine.lut("encre")!!.size)
        // Identity LUT: flat areas keep their grey; the relief pushes the bright edge apart.
        assertEquals(205f, out.rgb(4, 32)[0].toFloat(), 1f)
        assertEquals(220f, out.rgb(60, 32)[0].toFloat(), 1f)
        // Across the 205/220 boundary at x = 32, the bright side rises above 222 and the dark side
        // falls below 203.
        assertTrue(out.rgb(32, 32)[0] > 222 && out.rgb(31, 32)[0] < 203)
    }

    @Test fun cropRotationZoomAndStraightenShapeTheFrame() {
        val src = pic(400, 200) { x, _ -> if (x < 200) Color.RED else Color.BLUE }
        fun size(e: EditState, max: Int = 4096) = render(src, e, max).let { it.width to it.height }
        // No edit at max 100: 400×200 shrinks to 100×50.
        assertEquals(100 to 50, size(EditState(), 100))
        // CARRE keeps the full height, 200×200; PORTRAIT gives 160×200, a 4:5 frame.
        assertEquals(200 to 200, size(EditState(crop = CropAspect.CARRE)))
        assertEquals(160 to 200, size(EditState(crop = CropAspect.PORTRAIT)))
        val turned = render(src, EditState(rotation = 90))
        assertEquals(200 to 400, turned.width to turned.height)
        // After the turn, y = 20 is red (the left half) and y = 380 is blue.
        assertTrue(turned.getPixel(100, 20) == Color.RED && turned.getPixel(100, 380) == Color.BLUE)
        // Zoom 2 frames half the photo; a pan past the edge stops where the photo still fills the frame.
        val panned = render(src, EditState(zoom = 2f, panX = 1f))
        // Zoom 2 frames 200×100 of the 400×200 photo.
        assertEquals(200 to 100, panned.width to panned.height)
        // Both ends of the row are red, so the frame stays on the red half and inside the photo.
        assertTrue(panned.getPixel(0, 50) == Color.RED && panned.getPixel(199, 50) == Color.RED)
        val tilted = render(src, EditState(straighten = 10f))
        // Straightening keeps the 2:1 frame within 0.02.
        assertEquals(2f, tilted.width / tilted.height.toFloat(), 0.02f)
        // Straightened and panned to the limit, the photo still covers the frame's corners.
        for (t in listOf(tilted, render(src, EditState(straighten = 10f, zoom = 1.5f, panX = 1f, panY = -1f)),
                render(src, EditState(crop = CropAspect.CARRE, straighten = -20f, panX = -1f)))) {
            // Full alpha in every corner means no transparent area came into the frame.
            for (x in listOf(0, t.width - 1)) for (y in listOf(0, t.height - 1)) assertEquals(255, Color.alpha(t.getPixel(x, y)))
        }
    }

    @Test fun watermarkSitsInItsCornerAndProtectionMarksACopy() {
        val src = pic(300, 200) { _, _ -> Color.BLACK }
        val logo = pic(20, 10) { _, _ -> Color.WHITE }
        // Renders the black 300×200 picture with the white 20×10 logo at 20 % size and full
        // opacity, and returns the pixels at the given points.
        fun mark(p: WatermarkPosition, on: Boolean = true, vararg at: Pair<Int, Int>) = ImageExport.renderFinal(src, EditState(), 4096, logo,
            WatermarkConfig(enabled = on, position = p, sizePct = 20, opacityPct = 100)).let { b -> at.map { (x, y) -> b.getPixel(x, y) } }
        val (k, w) = Color.BLACK to Color.WHITE
        // Top-left: the margin at (3, 3) stays black, (12, 12) falls on the logo, and the far
        // corner stays black; bottom-right mirrors this.
        assertEquals(listOf(k, w, k), mark(WatermarkPosition.TOP_LEFT, true, 3 to 3, 12 to 12, 287 to 187))
        assertEquals(listOf(k, w, k), mark(WatermarkPosition.BOTTOM_RIGHT, true, 296 to 196, 287 to 187, 12 to 12))
        // With the watermark disabled, the logo spot stays black.
        assertEquals(listOf(k), mark(WatermarkPosition.TOP_LEFT, false, 12 to 12))
        for (logoMark in listOf(null, logo)) {
            val marked = ImageExport.withProtection(src, "Ella", logoMark)
            // With or without a logo, withProtection returns a new bitmap with some non-black
            // pixel and leaves src all black.
            assertTrue(marked !== src && marked.px().any { it != k } && src.px().all { it == k })
        }
        // Blank text and no logo hand back the same instance.
        assertSame(src, ImageExport.withProtection(src, " ", null))
    }

    @Test fun neutralEditsLeaveThePhoto() {
        val src = pic(40, 30) { x, y -> Color.rgb(x * 6, y * 8, 90) }
        assertTrue(EditState(rotation = 360).isNeutral)
        // Rotation 360 counts as neutral and renders identical pixels.
        assertArrayEquals(src.px(), render(src, EditState(rotation = 360)).px())
        val base = src.copy(Bitmap.Config.ARGB_8888, false)
        // Zero filter intensity returns the very same bitmap, even with a look set.
        assertSame(base, applyEditedBitmap(EditState(look = Looks.byName("Gala"), filterIntensity = 0f), base))
        // A RAW render already carries the colour: its export keeps geometry and the look's print effects only.
        assertEquals(EditState(rotation = 90, vignette = 0.16f),
            EditState(look = Looks.byName("Doré"), exposure = 1f, rotation = 90).forRawExport())
    }

    @Test fun flashLutIsReadAtTheLooksIntensityAndAWrongSizeIsRefused() {
        // A 33³ LUT (red varies fastest) that swaps red and blue, and one of the wrong size.
        val swap = ByteArray(33 * 33 * 33 * 3) { i -> (listOf(i / 3 % 33, i / 99 % 33, i / 3267)[2 - i % 3] * 255 / 32.0).roundToInt().toByte() }
        val apk = File.createTempFile("luts", ".apk")
        // Writes both tables under assets/flash/ in a temporary zip.
        ZipOutputStream(apk.outputStream()).use { zip ->
            for ((id, lut) in listOf("swap" to swap, "short" to ByteArray(1000))) { zip.putNextEntry(ZipEntry("assets/flash/$id.lut")); zip.write(lut) }
        }
        // A bare AssetManager, built and pointed at the zip through addAssetPath, both by
        // reflection.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        FlashEngine.init(object : ContextWrapper(app) {
            override fun getAssets() = assets
            // Returning the wrapper itself means a call to getApplicationContext still reaches the
            // zip's assets.
            override fun getApplicationContext() = this
        })
        val src = pic(1, 1) { _, _ -> Color.rgb(200, 120, 60) }
        // A look whose FlashSpec names the table id, with both other values 0.
        fun flash(id: String, k: Float = 1f) =
            FlashEngine.apply(src, EditState(look = Look(id, "", FilterDeltas(), FlashSpec(id, 0f, 0f)), filterIntensity = k))
        // At full intensity (200, 120, 60) becomes (60, 120, 200); at 0.5 it is the halfway blend
        // (130, 120, 130).
        for ((k, want) in listOf(1f to listOf(60, 120, 200), 0.5f to listOf(130, 120, 130))) {
            flash("swap", k).rgb(0, 0).zip(want).forEach { (got, exp) -> assertEquals(exp.toFloat(), got.toFloat(), 1f) }
        }
        // The 1000-byte table is refused: lut gives null and apply returns src unchanged.
        assertNull(FlashEngine.lut("short"))
        assertSame(src, flash("short"))
    }
}
