package com.ellatra.app.edit

import android.content.Context
import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.IntStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Applies a [Look]'s flash — a 33³ color LUT read from
 *  assets/flash/<id>.lut — plus the flash's local relief. No network, no model:
 *  one grid lookup per pixel, trilinear. [applyLutOnly] applies the color
 *  LUT without the relief.
 */
object FlashEngine {

    private const val N = 33
    private const val SIZE = N * N * N * 3   // 107,811 bytes

    @Volatile private var appContext: Context? = null
    /**
     * Only LUTs of the right size are cached. A failed load is retried on the next call, and two
     * threads may both load the same id.
     */
    private val luts = ConcurrentHashMap<String, ByteArray>()

    fun init(ctx: Context) { appContext = ctx.applicationContext }

    fun lut(id: String): ByteArray? {
        luts[id]?.let { return it }
        val data = runCatching {
            appContext?.assets?.open("flash/$id.lut")?.use { it.readBytes() }
        }.getOrNull() ?: return null
        // A short or long asset would index past or misalign the grid, so it is rejected like a
        // missing one.
        if (data.size != SIZE) return null
        luts[id] = data
        return data
    }

    /** Full application: the flash's LUT and relief at the look's filter
     *  intensity over [src]. Passes [src] through unchanged when the look has
     *  no flash, its LUT can't be loaded, or it keeps the original colors
     *  (intensity 0). */
    fun apply(src: Bitmap, edit: EditState): Bitmap {
        val flash = edit.look?.flash ?: return src
        val k = edit.filterIntensity.coerceIn(0f, 1f)
        // Returns the same src instance here and on the other early exits, not a copy.
        if (k <= 0f) return src
        val t = lut(flash.id) ?: return src
        val w = src.width; val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        applyLut(px, t, k)
        // Relief runs on the LUT output and scales with the same intensity, so k = 0.5 halves it
        // too.
        if (flash.bounce > 0f) relief(px, w, h, flash.bounce * k)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            .apply { setPixels(px, 0, w, 0, 0, w, h) }
    }

    /** Color LUT only, at strength [k], without relief. */
    fun applyLutOnly(src: Bitmap, look: Look, k: Float): Bitmap {
        val flash = look.flash ?: return src
        val t = lut(flash.id) ?: return src
        val w = src.width; val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        applyLut(px, t, k.coerceIn(0f, 1f))
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            .apply { setPixels(px, 0, w, 0, 0, w, h) }
    }

    // ---- color: trilinear lookup, Q7 fixed-point weights, blended at Q8 k ----

    // Per 8-bit channel value: the lower grid index (kept below the last node
    // so its +1 neighbor exists) and the Q7 weight toward the next node.
    private val IDX = IntArray(256) { minOf(it * (N - 1) / 255, N - 2) }
    /**
     * Example: value 128 maps to 128·32/255 ≈ 16.06, giving node 16 and weight (0.06·128 + 0.5) →
     * 8. Value 255 gives node 31 with weight 128, which lands exactly on node 32.
     */
    private val FRAC = IntArray(256) {
        ((it * (N - 1) / 255.0f - minOf(it * (N - 1) / 255, N - 2)) * 128f + 0.5f).toInt().coerceIn(0, 128)
    }

    private fun applyLut(px: IntArray, t: ByteArray, k: Float) {
        // Q8 strength: k = 1 gives 256 (full LUT), and k = 0.5 gives 128.
        val kq = (k * 256f + 0.5f).toInt().coerceIn(0, 256)
        val nBlocks = (px.size + 65535) / 65536
        // Blocks of 65536 pixels write disjoint ranges of px, so they run in parallel without
        // locking.
        IntStream.range(0, nBlocks).parallel().forEach { block ->
            val i0 = block * 65536
            val i1 = min(px.size, i0 + 65536)
            for (i in i0 until i1) {
                val c = px[i]
                val r = (c ushr 16) and 0xFF
                val g = (c ushr 8) and 0xFF
                val b = c and 0xFF
                val ri = IDX[r]; val gi = IDX[g]; val bi = IDX[b]
                val rf = FRAC[r]; val gf = FRAC[g]; val bf = FRAC[b]

                var lr = 0; var lgg = 0; var lb = 0
                for (dz in 0..1) {
                    val wz = if (dz == 0) 128 - bf else bf
                    // A zero weight contributes nothing, so those grid reads are skipped.
                    if (wz == 0) continue
                    for (dy in 0..1) {
                        val wy = if (dy == 0) 128 - gf else gf
                        if (wy == 0) continue
                        val wzy = wz * wy
                        // Red varies fastest in the file, so +3 is the next red node. Blue is the
                        // slowest axis.
                        val base = (((bi + dz) * N + (gi + dy)) * N + ri) * 3
                        val w0 = (128 - rf) * wzy
                        val w1 = rf * wzy
                        lr += (t[base].toInt() and 0xFF) * w0 + (t[base + 3].toInt() and 0xFF) * w1
                        lgg += (t[base + 1].toInt() and 0xFF) * w0 + (t[base + 4].toInt() and 0xFF) * w1
                        lb += (t[base + 2].toInt() and 0xFF) * w0 + (t[base + 5].toInt() and 0xFF) * w1
                    }
                }
                // The three Q7 weights multiply to 2^21; +2^20 rounds; kq/256
                // blends only the delta, so an intensity of 0 leaves the pixel
                // bit-identical.
                val nr = r + ((((lr + (1 shl 20)) ushr 21) - r) * kq shr 8)
                val ng = g + ((((lgg + (1 shl 20)) ushr 21) - g) * kq shr 8)
                val nb = b + ((((lb + (1 shl 20)) ushr 21) - b) * kq shr 8)
                // Alpha is carried over untouched.
                px[i] = (c and 0xFF000000.toInt()) or (nr shl 16) or (ng shl 8) or nb
            }
        }
    }

    private fun smoothstep(a: Float, b: Float, x: Float): Float {
        val t = ((x - a) / (b - a)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Local micro-contrast on bright tones: pushes each pixel away from its
     *  local luma mean, damped where the local spread is large and on
     *  mid-saturated colors, gated by integer luma. */
    private fun relief(px: IntArray, w: Int, h: Int, amount: Float) {
        // Radius is 1% of the shorter side, at least 1. For 4000×3000 this gives r = 30, a 61×61
        // window.
        val r = max(1, floor(min(w, h) * 0.01f + 0.5f).toInt())
        val luma = IntArray(w * h)
        for (i in px.indices) {
            val c = px[i]
            // The weights sum to 256, so white stays 255.
            luma[i] = (77 * ((c ushr 16) and 0xFF) + 150 * ((c ushr 8) and 0xFF)
                + 29 * (c and 0xFF)) shr 8
        }
        // Box mean/variance over a (2r+1)² window with clamped borders, from
        // sliding row and column sums, in bands of rows.
        val win = 2 * r + 1
        val nn = (win * win).toFloat()
        // Bands of 256 rows keep the row-sum buffers at (256 + 2r + 1)·w ints instead of a full
        // frame.
        val band = 256
        var y0of = 0
        while (y0of < h) {
            val y1of = min(h, y0of + band)
            val yt = max(0, y0of - r)
            val yb = min(h, y1of + r + 1)
            val rows = yb - yt
            val rs = IntArray(rows * w)     // row sums,    index (y,x)
            val rq = IntArray(rows * w)     // row sq-sums, index (y,x)
            for (y in 0 until rows) {
                val base = (yt + y) * w
                var s = 0; var q = 0
                for (k in -r..r) {
                    val v = luma[base + k.coerceIn(0, w - 1)]
                    s += v; q += v * v
                }
                for (x in 0 until w) {
                    rs[y * w + x] = s; rq[y * w + x] = q
                    val px1 = luma[base + (x + r + 1).coerceAtMost(w - 1)]
                    val px0 = luma[base + (x - r).coerceAtLeast(0)]
                    s += px1 - px0; q += px1 * px1 - px0 * px0
                }
            }
            for (x in 0 until w) {
                // Column sums of squared row sums can exceed Int range on large windows.
                var s = 0L; var q = 0L
                for (k in -r..r) {
                    val idx = ((y0of + k).coerceIn(0, h - 1) - yt) * w + x
                    s += rs[idx]; q += rq[idx]
                }
                for (y in y0of until y1of) {
                    val i = y * w + x
                    val y0 = luma[i].toFloat()
                    // Acts only on bright tones: fades in from luma 150 to 205 and out from 240 to
                    // 254.
                    val sig = smoothstep(150f, 205f, y0) * (1f - smoothstep(240f, 254f, y0))
                    if (sig > 0f) {
                        val mean = s / nn
                        val varL = max(q / nn - mean * mean, 0f)
                        // denom = var/36 + 1. A local standard deviation of 6 halves the push.
                        val sd = sqrt(varL) / 6f
                        val c = px[i]
                        val rr = (c ushr 16) and 0xFF
                        val gg = (c ushr 8) and 0xFF
                        val bb = c and 0xFF
                        val mx = max(rr, max(gg, bb))
                        val sat = (mx - min(rr, min(gg, bb))).toFloat() / max(mx, 1)
                        val denom = sd * sd + 1f
                        // Mid saturation (0.30–0.55) cuts the push by up to 80%.
                        val sat01 = smoothstep(0.18f, 0.30f, sat) *
                            (1f - smoothstep(0.55f, 0.75f, sat))
                        // The same delta goes to all three channels, shifting brightness but not
                        // the differences between channels until clamping. Luma is read from the
                        // unmodified buffer, so writes never feed back.
                        val delta = amount / denom * (y0 - mean) * sig * (1f - 0.8f * sat01)
                        fun chan(v: Int) =
                            floor(v + delta + 0.5f).toInt().coerceIn(0, 255)
                        val nr = chan(rr); val ng = chan(gg); val nb = chan(bb)
                        px[i] = (c and 0xFF000000.toInt()) or (nr shl 16) or (ng shl 8) or nb
                    }
                    // slide the window down: add bottom row, drop top row
                    val add = ((y + r + 1).coerceAtMost(h - 1)) - yt
                    val drop = ((y - r).coerceAtLeast(0)) - yt
                    s += rs[add * w + x] - rs[drop * w + x]
                    q += rq[add * w + x] - rq[drop * w + x]
                }
            }
            y0of = y1of
        }
    }
}
