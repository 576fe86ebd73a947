/*
 * Decodes images at reduced size and extracts embedded JPEG streams from raw byte buffers.
 * `sampled` reads only the header size, picks a power-of-two sample factor and then decodes once.
 * `embeddedJpeg` first walks a TIFF IFD chain for a declared JPEG preview, using the b/u16/u32
 * byte readers. Only when that finds nothing does it fall back to scanning for the largest
 * start-to-end marker span.
 */
package com.ellatra.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object ImageDecode {
    /** Downsampled bitmap, ~[targetLongEdge] on the longest side. */
    fun sampled(bytes: ByteArray, targetLongEdge: Int = 2560): Bitmap? {
        // bounds-only pass to find size
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only outWidth/outHeight are filled and no pixel memory is
        // allocated.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        val longEdge = maxOf(opts.outWidth, opts.outHeight)
        // A non-positive long edge means the header could not be read, so decoding is not
        // attempted.
        if (longEdge <= 0) return null
        // Doubles the sample while the halved edge stays at or above the target. For example, 6000
        // px with a 2560 target gives 3000 ≥ 2560, so the sample is 2. Then 1500 < 2560 stops the
        // loop, and the decode comes out at about 3000 px.
        while (longEdge / (sample * 2) >= targetLongEdge) sample *= 2

        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        // Catching Throwable also turns out-of-memory errors into a null result.
        return try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Extract an embedded JPEG as raw bytes.
     * Prefers a TIFF-declared preview, else the largest complete embedded
     * `FF D8 … FF D9`. Needs no bitmap decoding.
     */
    fun embeddedJpeg(data: ByteArray): ByteArray? =
        tiffPreviewJpeg(data) ?: largestEmbeddedJpeg(data)

    private fun tiffPreviewJpeg(d: ByteArray): ByteArray? {
        // Buffers too short for the header and a first IFD count are rejected before any
        // fixed-offset read.
        if (d.size < 16) return null
        val le = b(d, 0) == 0x49 && b(d, 1) == 0x49 && b(d, 2) == 0x2A && b(d, 3) == 0x00
        val be = b(d, 0) == 0x4D && b(d, 1) == 0x4D && b(d, 2) == 0x00 && b(d, 3) == 0x2A
        if (!le && !be) return null
        var ifdOffset = u32(d, le, 4)
        var best: ByteArray? = null
        var guard = 0
        // The offset must fall inside the buffer past the 8-byte header, and guard caps the walk
        // at 8 IFDs. An out-of-range read returns -1 and fails this check.
        while (ifdOffset in 8L..(d.size.toLong() - 1) && guard++ < 8) {
            val base = ifdOffset.toInt()
            val count = u16(d, le, base)
            // A count of -1 from an out-of-range read, zero, or an implausibly large count stops
            // the walk.
            if (count <= 0 || count >= 513) break
            var jpegStart = -1L
            var jpegLen = -1L
            for (i in 0 until count) {
                val entry = base + 2 + i * 12
                // Each entry is 12 bytes, with the tag at +0 and the value at +8. A truncated
                // table stops reading.
                if (entry + 12 > d.size) break
                when (u16(d, le, entry)) {
                    0x0201 -> jpegStart = u32(d, le, entry + 8)   // JPEGInterchangeFormat
                    0x0202 -> jpegLen = u32(d, le, entry + 8)     // JPEGInterchangeFormatLength
                }
            }
            // Both tags must be set, and the span must fit inside data. For example, start 1000
            // and length 5000 need a size of at least 6000.
            if (jpegStart > 0 && jpegLen > 2 && jpegStart + jpegLen <= d.size) {
                if (jpegLen > (best?.size ?: 0)) {
                    val s = jpegStart.toInt()
                    // Reading s+1 is in range because jpegLen > 2 and the span fits.
                    if (b(d, s) == 0xFF && b(d, s + 1) == 0xD8) {
                        best = d.copyOfRange(s, s + jpegLen.toInt())
                    }
                }
            }
            // The next-IFD offset follows the entry table, and an offset of 0 fails the loop's
            // lower bound.
            ifdOffset = u32(d, le, base + 2 + count * 12)
        }
        return best
    }

    private fun b(a: ByteArray, i: Int): Int = a[i].toInt() and 0xFF
    private fun u16(a: ByteArray, le: Boolean, i: Int): Int {
        // Callers rely on the -1 sentinel to fail their own bounds checks.
        if (i < 0 || i + 2 > a.size) return -1
        return if (le) b(a, i) or (b(a, i + 1) shl 8) else (b(a, i) shl 8) or b(a, i + 1)
    }
    private fun u32(a: ByteArray, le: Boolean, i: Int): Long {
        if (i < 0 || i + 4 > a.size) return -1L
        return if (le) (b(a, i).toLong()) or (b(a, i + 1).toLong() shl 8) or
            (b(a, i + 2).toLong() shl 16) or (b(a, i + 3).toLong() shl 24)
        else (b(a, i).toLong() shl 24) or (b(a, i + 1).toLong() shl 16) or
            (b(a, i + 2).toLong() shl 8) or b(a, i + 3).toLong()
    }

    /** Fallback: the biggest complete embedded JPEG, as bytes. */
    fun largestEmbeddedJpeg(data: ByteArray): ByteArray? {
        var bestStart = -1
        var bestLen = 0
        var i = 0
        val n = data.size
        // Each start marker is matched to the first end marker after it, and scanning resumes past
        // that end. A start with no end means no later start can have one either, so the scan
        // breaks.
        while (i < n - 1) {
            if (data[i] == 0xFF.toByte() && data[i + 1] == 0xD8.toByte()) {
                var end = -1
                var j = i + 2
                while (j < n - 1) {
                    if (data[j] == 0xFF.toByte() && data[j + 1] == 0xD9.toByte()) { end = j + 2; break }
                    j++
                }
                if (end != -1) {
                    val len = end - i
                    if (len > bestLen) { bestLen = len; bestStart = i }
                    i = end
                    continue
                } else break
            }
            i++
        }
        return if (bestStart >= 0) data.copyOfRange(bestStart, bestStart + bestLen) else null
    }
}
