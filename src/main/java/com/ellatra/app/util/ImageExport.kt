package com.ellatra.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.FlashEngine
import com.ellatra.app.edit.ToneCurve

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Export/share the edited photo: matrix crop + zoom + straighten + the
 * color/tone matrix from [EditState], baked onto the pixels once. Output is
 * sized to the chosen crop aspect.
 */
object ImageExport {

    /**
     * Export the **full original JPEG** with the edit pipeline applied. The
     * bytes are decoded to a working size, rotated to upright, run through
     * `renderFinal`, and compressed once.
     *
     * `orientation` is the display rotation (0/90/180/270); 0 means “read EXIF
     * from the bytes”.
     *
     * Runs on `Dispatchers.IO`. Returns null when decoding or rendering fails.
     */
    suspend fun exportJpeg(
        context: Context, srcJpeg: ByteArray, edit: EditState, name: String,
        maxEdge: Int = 4096, quality: Int = 90,
        wmLogo: Bitmap? = null, wmConfig: WatermarkConfig? = null,
        /** Plain on-image text mark. Baked after the edit so it sits on top of
         * everything. */
        protectText: String? = null,
        orientation: Int = 0,
        /** Logo mark — drawn instead of [protectText] when non-null. */
        protectLogo: Bitmap? = null,
    ): File? = withContext(Dispatchers.IO) {
        try {
            val full = ImageDecode.sampled(srcJpeg, maxEdge) ?: return@withContext null
            // A non-zero orientation overrides EXIF; a multiple of 360 falls back to EXIF, and no
            // tag means no rotation.
            val deg = if (orientation % 360 != 0) orientation
                      else Exif.orientationDegrees(srcJpeg) ?: 0
            val oriented = if (deg % 360 != 0) {
                // Rotate may return the same instance, so full is recycled only when a new bitmap
                // replaced it.
                Geometry.rotate(full, deg).also { if (it !== full) full.recycle() }
            } else full
            val out = renderEditedToFile(
                context, oriented, edit, name, maxEdge, quality,
                wmLogo, wmConfig, protectText, protectLogo,
            )
            // renderEditedToFile does not recycle its source, so the oriented frame is released
            // here.
            oriented.recycle()
            out
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Exports a **pre-rendered bitmap** rather than the full original. Runs
     * [renderFinal] + optional watermark, then compresses.
     */
    suspend fun exportBitmap(
        context: Context, src: Bitmap, edit: EditState, name: String,
        maxEdge: Int = 4096, quality: Int = 90,
        wmLogo: Bitmap? = null, wmConfig: WatermarkConfig? = null,
        protectText: String? = null,
        protectLogo: Bitmap? = null,
    ): File? = withContext(Dispatchers.IO) {
        try {
            renderEditedToFile(
                context, src, edit, name, maxEdge, quality,
                wmLogo, wmConfig, protectText, protectLogo,
            )
        } catch (_: Throwable) {
            null
        }
    }

    internal fun renderEditedToFile(
        context: Context, src: Bitmap, edit: EditState, name: String,
        maxEdge: Int, quality: Int,
        wmLogo: Bitmap? = null, wmConfig: WatermarkConfig? = null,
        protectText: String? = null,
        protectLogo: Bitmap? = null,
    ): File {
        val bmp = renderFinal(src, edit, maxEdge, wmLogo, wmConfig)
        // On-image text mark baked on last (above the edit + watermark).
        val stamped = withProtection(bmp, protectText, protectLogo)
        val out = encode(
            context, stamped,
            (name.ifBlank { "photo" }).substringBeforeLast('.') + "_gunther.jpg", quality,
        )
        // Stamped is a separate copy only when a mark was drawn.
        if (stamped !== bmp) stamped.recycle()
        bmp.recycle()
        return out
    }

    /**
     * Render the fully-edited bitmap, sized so the output's longest edge is at
     * most `maxEdge`.
     */
    fun renderFinal(
        src: Bitmap, edit: EditState, maxEdge: Int,
        wmLogo: Bitmap? = null, wmConfig: WatermarkConfig? = null,
    ): Bitmap {
        // 0. Rotate first, so tone + flash run on the upright frame.
        val rotated = Geometry.rotate(src, edit.rotation)
        // 1. Tone — highlights, shadows, matte and clarity. Skipped on neutral.
        val toned = if (edit.toneNeutral) rotated else ToneCurve.apply(
            rotated, edit.toneHighlights(), edit.toneShadows(), edit.matte, edit.effClarity(),
        )
        // 2. Simulated flash over the toned frame.
        val grid = FlashEngine.apply(toned, edit)
        // Toned is released here only when the flash made a new bitmap and the tone pass made one
        // too. Otherwise toned is grid or rotated, which are released at the end.
        if (grid !== toned && toned !== rotated) toned.recycle()

        // 3. Crop box in unzoomed source pixels → output size (long edge ≤ maxEdge).
        val aspect = CropTransform.aspect(edit.crop, rotated.width, rotated.height)
        val (outW, outH) = CropTransform.outputSize(
            rotated.width, rotated.height, aspect, maxEdge, edit.zoom, edit.straighten,
        )

        var activeBmp = grid
        // Pre-scale guard: if the total shrink from source → output is more than
        // 2×, drawBitmap with bitmap filtering subsamples instead of averaging
        // pixels and produces jaggies. Pre-shrink the source bitmap once to just
        // above the target size.
        val scaleBoth = CropTransform.totalScale(
            rotated.width, rotated.height, outW.toFloat(), outH.toFloat(),
            edit.zoom, edit.straighten,
        )
        if (scaleBoth < 0.5f) {
            // The pre-shrink leaves exactly a 2× shrink for the matrix draw. Example: a 4000 px
            // longest edge with scaleBoth 0.2 gives a target of 1600, and the draw then halves it.
            val target = (maxOf(activeBmp.width, activeBmp.height) * scaleBoth * 2f).toInt()
                .coerceAtLeast(1)
            activeBmp = downscale(activeBmp, target)
        }
        // Full crop matrix (fit → zoom → pan → straighten) maps source → output.
        val matrix = CropTransform.matrix(
            activeBmp.width, activeBmp.height, outW.toFloat(), outH.toFloat(),
            edit.zoom, edit.panX, edit.panY, edit.straighten,
        )
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The color matrix is applied as a filter during this draw, so no extra full-size bitmap
        // is made for it.
        canvas.drawBitmap(activeBmp, matrix, Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix(edit.colorMatrixArray()))
        })

        // Style effects — vignette + grain over the finished crop.
        if (edit.effVignette() > 0f || edit.effGrain() > 0f) {
            Effects.draw(canvas, outW.toFloat(), outH.toFloat(), edit.effVignette(), edit.effGrain())
        }

        // 4. Bake the watermark last, on the output pixels (zoom/pan already baked).
        if (wmLogo != null && wmConfig != null && wmConfig.enabled) {
            Watermark.draw(canvas, outW.toFloat(), outH.toFloat(), wmLogo, wmConfig)
        }
        // Release the intermediate stages; identity returns are not recycled.
        if (activeBmp !== grid) activeBmp.recycle()
        if (grid !== rotated) grid.recycle()
        if (rotated !== src) rotated.recycle()
        return out
    }

    /** Halve a bitmap repeatedly while half its longest edge is still ≥ `maxEdge`,
     *  then scale it so the longest edge is at most `maxEdge`. */
    fun downscale(src: Bitmap, maxEdge: Int): Bitmap {
        var inP = src
        // Each step shrinks by at most 2× so filtering still averages pixels. Example: longest
        // 5000 with maxEdge 1200 goes 2500, then 1250, then 1200. The caller's src is never
        // recycled here.
        while (maxOf(inP.width, inP.height) / 2 >= maxEdge) {
            val outP = Bitmap.createScaledBitmap(
                inP, (inP.width / 2).coerceAtLeast(1), (inP.height / 2).coerceAtLeast(1), true,
            )
            if (inP !== src) inP.recycle()
            inP = outP
        }
        val longest = maxOf(inP.width, inP.height)
        if (longest > maxEdge) {
            val scale = maxEdge.toFloat() / longest
            val outP = Bitmap.createScaledBitmap(
                inP,
                (inP.width * scale).toInt().coerceAtLeast(1),
                (inP.height * scale).toInt().coerceAtLeast(1), true,
            )
            if (inP !== src) inP.recycle()
            inP = outP
        }
        return inP
    }

    /**
     * Bake a protection mark onto a copy of the bitmap: the logo when one is
     * given, otherwise the text mark. No-op when the logo is null and the text
     * is null/blank.
     */
    fun withProtection(src: Bitmap, protectText: String?, protectLogo: Bitmap?): Bitmap {
        if (protectLogo == null && protectText.isNullOrBlank()) return src
        // A mutable copy is needed because Canvas cannot draw into an immutable bitmap, and the
        // input stays unmarked.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        if (protectLogo != null) {
            ProtectionWatermark.drawLogo(canvas, out.width.toFloat(), out.height.toFloat(), protectLogo)
        } else {
            // Not null here, because a null logo with a blank text already returned above.
            ProtectionWatermark.draw(canvas, out.width.toFloat(), out.height.toFloat(), protectText!!)
        }
        return out
    }

    fun encode(context: Context, bmp: Bitmap, fileName: String, quality: Int): File {
        val dir = java.io.File(context.cacheDir, "share").apply { mkdirs() }
        val out = java.io.File(dir, fileName)
        java.io.FileOutputStream(out).use { fos ->
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos)
        }
        return out
    }

    /** Write a bitmap as a JPEG into the app's share cache. */
    suspend fun writeBitmapJpeg(
        context: Context, bitmap: Bitmap, name: String, quality: Int = 92,
    ): File? = withContext(Dispatchers.IO) {
        try {
            val dir = java.io.File(context.cacheDir, "share").apply { mkdirs() }
            // Only the last extension is dropped. "a.b.png" becomes "a.b.jpg", and a name without
            // a dot is kept whole.
            val safe = (name.ifBlank { "photo" }).substringBeforeLast('.')
            val out = java.io.File(dir, "$safe.jpg")
            java.io.FileOutputStream(out).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
            }
            out
        } catch (_: Throwable) {
            null
        }
    }

    /** Write untouched source bytes into the app cache for sharing, as a real
     *  file. No decode, no re-encode — byte-perfect. */
    suspend fun writeJpeg(context: Context, bytes: ByteArray, name: String): File? =
        withContext(Dispatchers.IO) {
            try {
                val dir = File(context.cacheDir, "share").apply { mkdirs() }
                // A name already ending in .jpg or .jpeg (any case) is kept as is. Other names get
                // ".jpg" appended, so "shot.png" becomes "shot.png.jpg".
                val safeName = (name.ifBlank { "photo.jpg" })
                    .let { if (it.endsWith(".jpg", true) || it.endsWith(".jpeg", true)) it
                          else "$it.jpg" }
                val out = File(dir, safeName)
                out.outputStream().use { it.write(bytes) }
                out
            } catch (_: Throwable) {
                null
            }
        }
}
