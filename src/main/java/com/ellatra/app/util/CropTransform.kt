package com.ellatra.app.util

import android.graphics.Matrix
import com.ellatra.app.edit.CropAspect
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Crop/straighten math: cover scale, pan limits, the source-to-frame matrix
 * and the export size. "Free" has no forced aspect: crops use the photo's own
 * shape.
 */
object CropTransform {

    /** The crop's fixed ratio, or the source's own shape when it has none. */
    fun aspect(crop: CropAspect, sw: Int, sh: Int): Float =
        crop.ratio ?: (sw.toFloat() / sh.coerceAtLeast(1))

    private fun straightenScale(deg: Float, fw: Float, fh: Float): Float {
        if (deg == 0f) return 1f
        // Straightening is symmetric, so only the size of the angle matters.
        val (sin, cos) = Math.sin(Math.toRadians(kotlin.math.abs(deg).toDouble()))
            .let { it to Math.cos(Math.toRadians(kotlin.math.abs(deg).toDouble())) }
        val w = fw.toDouble()
        val h = fh.toDouble()
        // This scale makes the photo cover the frame's rotated bounding box. For example,
        // 1000×1000 at 45° needs (707+707)/1000 ≈ 1.414.
        return maxOf((w * cos + h * sin) / w, (h * cos + w * sin) / h).toFloat()
    }

    /**
     * The larger ratio wins so the photo fills the frame. For example, 4000×3000 into 1000×1000
     * gives max(0.25, 0.333) = 0.333.
     */
    private fun coverScale(sw: Int, sh: Int, fw: Float, fh: Float): Float =
        maxOf(fw / sw, fh / sh)

    fun totalScale(sw: Int, sh: Int, fw: Float, fh: Float,
                   zoom: Float, straighten: Float): Float = coverScale(sw, sh, fw, fh) * zoom.coerceAtLeast(1f) * straightenScale(straighten, fw, fh)

    /** max normalized pan (px / frame) so content never leaves the frame */
    fun maxPan(sw: Int, sh: Int, fw: Float, fh: Float, scale: Float, straighten: Float): Pair<Float, Float> {
        // Allowed pan is half the overflow. For example, 4000 px at 0.333 is 1333, so ±166.5 px,
        // which is ±0.1665 of a 1000 px frame.
        val maxOcx = max(0f, (sw * scale - fw) / 2f)
        val maxOcy = max(0f, (sh * scale - fh) / 2f)
        if (straighten == 0f || maxOcx + maxOcy == 0f) return (maxOcx / fw) to (maxOcy / fh)
        // Straightened, the frame turned into the photo's axes is wider and taller, and a pan
        // moves it along both of them: the pan box shrinks until its corners keep it inside.
        val rad = Math.toRadians(kotlin.math.abs(straighten).toDouble())
        val (sin, cos) = Math.sin(rad).toFloat() to Math.cos(rad).toFloat()
        val k = minOf(1f, (sw * scale - fw * cos - fh * sin) / 2f / (maxOcx * cos + maxOcy * sin),
            (sh * scale - fh * cos - fw * sin) / 2f / (maxOcx * sin + maxOcy * cos)).coerceAtLeast(0f)
        return (maxOcx * k / fw) to (maxOcy * k / fh)
    }

    /** user-space matrix (sw×sh source): centre → scale → rotate → translate */
    fun matrix(sw: Int, sh: Int, fw: Float, fh: Float,
               zoom: Float, panX: Float, panY: Float, straighten: Float): Matrix {
        val scale = totalScale(sw, sh, fw, fh, zoom, straighten)
        val (maxX, maxY) = maxPan(sw, sh, fw, fh, scale, straighten)
        val px = panX.coerceIn(-maxX, maxX)
        val py = panY.coerceIn(-maxY, maxY)
        val m = Matrix()
        // Centring first makes the scale and rotation pivot on the photo's middle.
        m.postTranslate(-sw / 2f, -sh / 2f)
        m.postScale(scale, scale)
        m.postRotate(straighten)
        m.postTranslate(fw / 2f + px * fw, fh / 2f + py * fh)
        return m
    }

    /** export resolution derived from the same crop window */
    fun outputSize(sw: Int, sh: Int, ar: Float, maxEdge: Int = 4096,
                   zoom: Float = 1f, straighten: Float = 0f): Pair<Int, Int> {
        val cropW: Float; val cropH: Float
        // This is the largest window of ratio ar inside the source. For example, 4000×3000 at 1.0
        // gives 3000×3000.
        if (sw.toFloat() / sh > ar) { cropH = sh.toFloat(); cropW = cropH * ar }
        else { cropW = sw.toFloat(); cropH = cropW / ar }
        // never upscale: target matches what the user framed at 100%
        val sc = zoom.coerceAtLeast(1f) * straightenScale(straighten, cropW, cropH)
        var tw = (cropW / sc).roundToInt().coerceAtLeast(1)
        var th = (cropH / sc).roundToInt().coerceAtLeast(1)
        val m = max(tw, th)
        // Scales down keeping the ratio, so 6000×4000 becomes 4096×2731.
        if (m > maxEdge) {
            val k = maxEdge.toFloat() / m
            tw = (tw * k).roundToInt().coerceAtLeast(1)
            th = (th * k).roundToInt().coerceAtLeast(1)
        }
        return tw to th
    }

}
