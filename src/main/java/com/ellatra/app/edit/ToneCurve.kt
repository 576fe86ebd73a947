/*
 * Adjusts the tone of a bitmap and returns the result as a mutable ARGB_8888 copy. When clarity is
 * non-zero, it first builds an 8-bit luma plane, box-blurs it, pushes each pixel's luma away from
 * the blurred value, and rescales RGB to match. It then fills two 256-entry tables indexed by
 * luma, a channel gain and a mix toward grey, and applies both to every pixel. isNeutral reports
 * when all four settings are zero.
 */
package com.ellatra.app.edit

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ToneCurve {

    /**
     * Clamps x's position between a and b to 0..1, then eases it; with 0.28..0.72, x=0.5 gives
     * t=0.5 and result 0.5.
     */
    private fun smoothstep(a: Float, b: Float, x: Float): Float {
        val t = ((x - a) / (b - a)).coerceIn(0f, 1f); return t * t * (3f - 2f * t)
    }

    /**
     * A separable blur: a horizontal pass into tmp, then a vertical pass into out. Each pass keeps
     * a running sum over 2r+1 samples, adding the entering sample and subtracting the leaving one.
     * Edge indices are clamped, so border pixels repeat.
     */
    private fun boxBlur(src: ByteArray, w: Int, h: Int, r: Int): ByteArray {
        val tmp = ByteArray(src.size); val out = ByteArray(src.size); val d = 2 * r + 1
        for (y in 0 until h) {
            var sum = 0; val row = y * w
            // Primes the window centred on x=0; clamping counts pixel 0 r+1 times.
            for (x in -r..r) sum += src[row + x.coerceIn(0, w - 1)].toInt() and 0xff
            for (x in 0 until w) {
                tmp[row + x] = (sum / d).toByte()
                sum += (src[row + (x + r + 1).coerceIn(0, w - 1)].toInt() and 0xff) -
                    (src[row + (x - r).coerceIn(0, w - 1)].toInt() and 0xff)
            }
        }
        for (x in 0 until w) {
            var sum = 0
            for (y in -r..r) sum += tmp[y.coerceIn(0, h - 1) * w + x].toInt() and 0xff
            for (y in 0 until h) {
                out[y * w + x] = (sum / d).toByte()
                sum += (tmp[(y + r + 1).coerceIn(0, h - 1) * w + x].toInt() and 0xff) -
                    (tmp[(y - r).coerceIn(0, h - 1) * w + x].toInt() and 0xff)
            }
        }
        return out
    }

    /** Applies clarity (local contrast), then a luminance-driven tone curve for
     *  highlights, shadows and matte, with a matte/shadow-weighted pull toward grey. */
    fun apply(src: Bitmap, highlights: Float, shadows: Float, matte: Float, clarity: Float): Bitmap {
        val w = src.width
        val h = src.height
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val px = IntArray(w * h)
        out.getPixels(px, 0, w, 0, 0, w, h)

        // local contrast first: amplify luminance differences from a box-blurred copy,
        // weighted toward midtones, and scale RGB by the luminance ratio
        if (clarity != 0f) {
            val y8 = ByteArray(px.size)
            for (i in px.indices) {
                val c = px[i]
                // Weights sum to 256, so shr 8 yields a weighted average in 0..255.
                y8[i] = (((c ushr 16) and 0xff) * 77 + ((c ushr 8) and 0xff) * 150 + (c and 0xff) * 29 shr 8).toByte()
            }
            // Radius is 3% of the shorter side, at least 2; 1000x800 gives 24.
            val blur = boxBlur(y8, w, h, (min(w, h) * 0.03f).toInt().coerceAtLeast(2))
            val amt = clarity * 0.9f
            for (i in px.indices) {
                val lum = y8[i].toInt() and 0xff
                // Midtone weight is 1 at 127.5 and 0 at 0 or 255; lum 200, blur 180, clarity 1:
                // 200+20*0.9*0.431≈207.8.
                var v = lum + (lum - (blur[i].toInt() and 0xff)) * amt * (1f - abs(lum - 127.5f) / 127.5f)
                v = v.coerceIn(0f, 255f)
                // Black pixels are skipped, since the RGB scale v/lum would divide by zero.
                if (lum > 0) {
                    val r = ((px[i] ushr 16) and 0xff) * (v / lum)
                    val g = ((px[i] ushr 8) and 0xff) * (v / lum)
                    val b = (px[i] and 0xff) * (v / lum)
                    px[i] = (px[i] and 0xff000000u.toInt()) or (r.toInt().coerceIn(0, 255) shl 16) or
                        (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)
                }
            }
        }

        // per-luma gain LUT: +highlights lifts bright tones, +shadows lifts dark tones,
        // +matte pulls the top tones down
        val map = FloatArray(256)
        val pin = FloatArray(256) // 0..1 mix toward the grey (luma) value
        for (i in 0..255) {
            val x = i / 255f
            val wh = smoothstep(0.28f, 0.72f, x)          // highlight weight (dark..bright)
            val ws = 1f - smoothstep(0.28f, 0.72f, x)     // shadow weight
            val wt = smoothstep(0.6f, 1f, x)              // top-only weight (matte)
            // With x=1 and highlights=1, wh=1 gives 1.6, which is clamped to 1 on the next line.
            var y = x + 0.6f * highlights * wh + 0.6f * shadows * ws - 0.55f * matte * wt
            y = y.coerceIn(0f, 1f)
            // Stored as a gain, target over source luma, so every channel scales by the same
            // factor and hue ratios stay; index 0 maps to 0.
            map[i] = if (i == 0) 0f else y * 255f / i
            // matte desaturates the top tones; positive shadows desaturate the dark tones
            pin[i] = (matte * 1.0f * wt + max(0f, shadows) * 0.45f * ws).coerceIn(0f, 1f)
        }

        for (i in px.indices) {
            val c = px[i]
            val a = (c ushr 24) and 0xff
            val ri = (c ushr 16) and 0xff
            val gi = (c ushr 8) and 0xff
            val bi = c and 0xff
            val luma = (ri * 77 + gi * 150 + bi * 29) shr 8
            val m = map[luma]
            var r = ri * m; var g = gi * m; var b = bi * m
            val p = pin[luma]
            if (p > 0f) {
                // Grey target is the pixel's remapped luma.
                val t = luma * m
                r += (t - r) * p; g += (t - g) * p; b += (t - b) * p
            }
            // Alpha passes through unchanged.
            px[i] = (a shl 24) or (r.toInt().coerceIn(0, 255) shl 16) or
                (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)
        }
        out.setPixels(px, 0, w, 0, 0, w, h)
        return out
    }

    /**
     * Exact float comparison, so any non-zero setting, however small, counts as a change.
     */
    fun isNeutral(highlights: Float, shadows: Float, matte: Float, clarity: Float) =
        highlights == 0f && shadows == 0f && matte == 0f && clarity == 0f
}
