package com.ellatra.app.util

import android.graphics.Bitmap
import android.graphics.Matrix
import com.ellatra.app.edit.CropAspect
import kotlin.math.max

/** Orientation / framing baking: rotation and centre crop. */
object Geometry {

    /** [src] rotated by [rotation] degrees (90° steps). */
    fun rotate(src: Bitmap, rotation: Int): Bitmap {
        // Negative angles are normalised, so -90 becomes 270.
        val r = ((rotation % 360) + 360) % 360
        // The result may be src itself, not a copy.
        if (r == 0) return src
        val m = Matrix().apply { postRotate(r.toFloat()) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    }

    /** Crop black letterbox bars. Walks inward from each edge (at most a
     *  third of the size) while the sampled row/column is entirely dark
     *  (all channels <= 10). Returns [src] when nothing is trimmed or the
     *  crop fails. */
    fun trimLetterbox(src: Bitmap): Bitmap {
        fun rowBar(y: Int, step: Int): Boolean {
            var x = 0
            while (x < src.width) {
                if (!isDark(src.getPixel(x, y))) return false
                x += step
            }
            return true
        }
        fun colBar(x: Int, step: Int): Boolean {
            var y = 0
            while (y < src.height) {
                if (!isDark(src.getPixel(x, y))) return false
                y += step
            }
            return true
        }
        // Below 12 px there are too few samples to judge a bar.
        if (src.width < 12 || src.height < 12) return src
        // A 2400 px row checks every 100th pixel.
        val xs = (src.width / 24).coerceAtLeast(1)    // ~24 samples per line
        val ys = (src.height / 24).coerceAtLeast(1)
        var top = 0
        // Each edge stops within a third of the size, so the bounds never cross and w and h stay
        // positive.
        while (top < src.height / 3 && rowBar(top, xs)) top++
        var bottom = src.height - 1
        while (bottom > src.height - src.height / 3 && rowBar(bottom, xs)) bottom--
        var left = 0
        while (left < src.width / 3 && colBar(left, ys)) left++
        var right = src.width - 1
        while (right > src.width - src.width / 3 && colBar(right, ys)) right--
        val w = right - left + 1
        val h = bottom - top + 1
        if (w <= 0 || h <= 0 || (left == 0 && top == 0 &&
                w == src.width && h == src.height)) return src
        return runCatching { Bitmap.createBitmap(src, left, top, w, h) }.getOrDefault(src)
    }

    private fun isDark(p: Int): Boolean {
        val r = (p shr 16) and 0xff; val g = (p shr 8) and 0xff; val b = p and 0xff
        // Alpha is ignored, so transparent black also counts as bar.
        return r <= 10 && g <= 10 && b <= 10
    }

    /** Rotate [src] by [rotation] degrees then centre-crop to [crop]'s ratio
     *  when it has one. */
    fun apply(src: Bitmap, rotation: Int, crop: CropAspect): Bitmap {
        val r = ((rotation % 360) + 360) % 360
        var b = if (r == 0) src else {
            val m = Matrix().apply { postRotate(r.toFloat()) }
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }
        // Without a ratio, the rotated bitmap, or src itself when r is 0, is returned as is.
        val ar = crop.ratio ?: return b
        if (b.width <= 0 || b.height <= 0) return b
        val cur = b.width.toFloat() / b.height
        b = if (cur > ar) {
            // When the image is too wide, the full height is kept. For example, 4000×3000 at 1.0
            // keeps 3000 px of width starting at x = 500.
            val w = max((b.height * ar).toInt(), 1)
            Bitmap.createBitmap(b, (b.width - w) / 2, 0, w, b.height)
        } else {
            // When the image is too tall, the full width is kept and the window is centred
            // vertically.
            val h = max((b.width / ar).toInt(), 1)
            Bitmap.createBitmap(b, 0, (b.height - h) / 2, b.width, h)
        }
        return b
    }
}
