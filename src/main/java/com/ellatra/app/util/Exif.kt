package com.ellatra.app.util

/**
 * Reads the EXIF orientation and the star rating (EXIF Rating/RatingPercent,
 * with an XMP fallback) from JPEG, Canon CR3 and bare TIFF headers.
 */
object Exif {

    // EXIF tag codes read by hand.
    private const val TAG_ORIENTATION = 0x0112
    private const val TAG_RATING = 0x4746
    private const val TAG_RATING_PERCENT = 0x4749

    /** EXIF orientation as degrees (0/90/180/270), or null when absent. */
    fun orientationDegrees(bytes: ByteArray): Int? =
        when (readTags(bytes, intArrayOf(TAG_ORIENTATION))[0]) {
            // Any other value, including the mirrored orientations, gives null.
            1 -> 0
            6 -> 90
            3 -> 180
            8 -> 270
            else -> null
        }

    /** Star rating 0..5 from EXIF Rating/RatingPercent (incl. CR3 camera
     *  ratings), or XMP xmp:Rating. null when the photo carries no rating. */
    fun ratingStars(bytes: ByteArray): Int? {
        val v = readTags(bytes, intArrayOf(TAG_RATING, TAG_RATING_PERCENT))
        // A missing tag is -1 and fails both range checks, so the lookup falls through to percent
        // and then XMP.
        v[0].takeIf { it in 0..5 }?.let { return it }
        v[1].takeIf { it in 0..100 }?.let { return percentToStars(it) }
        return xmpRating(bytes)?.takeIf { it in 0..5 }
    }

    /** One pass for both orientation and rating. */
    fun orientationAndRating(bytes: ByteArray): Pair<Int?, Int?> {
        val v = readTags(bytes, intArrayOf(TAG_ORIENTATION, TAG_RATING, TAG_RATING_PERCENT))
        val o = when (v[0]) {
            1 -> 0; 6 -> 90; 3 -> 180; 8 -> 270; else -> null
        }
        val r = v[1].takeIf { it in 0..5 }
            ?: v[2].takeIf { it in 0..100 }?.let(::percentToStars)
            ?: xmpRating(bytes)?.takeIf { it in 0..5 }
        return o to r
    }

    /**
     * ONE header pass collecting all wanted IFD0 tags (orientation/rating).
     * Handles JPEG (APP1 Exif), Canon CR3 (embedded CMT1 TIFF) and bare TIFF.
     * Missing tags stay -1.
     */
    private fun readTags(b: ByteArray, tags: IntArray): IntArray {
        val out = IntArray(tags.size) { -1 }
        if (b.size < 8) return out
        val tiff = locateTiff(b) ?: return out
        parseIfd0(b, tiff, tags, out)
        return out
    }

    private fun Byte.toUnsigned(): Int = toInt() and 0xFF

    private fun locateTiff(b: ByteArray): Int? {
        // JPEG is matched by its start marker. The CMT1 scan runs before the bare TIFF check, so
        // any non-JPEG buffer holding that marker is read as CR3.
        if (b[0].toUnsigned() == 0xFF && b[1].toUnsigned() == 0xD8) return jpegTiff(b)
        cr3Tiff(b)?.let { return it }
        if ((b[0].toUnsigned() == 0x49 && b[1].toUnsigned() == 0x49) ||
            (b[0].toUnsigned() == 0x4D && b[1].toUnsigned() == 0x4D)
        ) return 0
        return null
    }

    private fun jpegTiff(b: ByteArray): Int? {
        var p = 2
        while (p + 4 <= b.size) {
            if (b[p].toUnsigned() != 0xFF) { p++; continue }
            val marker = b[p + 1].toUnsigned()
            // The scan stops at end-of-image or start-of-scan, so only the segments before image
            // data are searched.
            if (marker == 0xD9 || marker == 0xDA) return null
            val segLen = ((b[p + 2].toUnsigned() shl 8) or b[p + 3].toUnsigned())
            // segLen counts its own two bytes. A value below 2 would stall or move the scan
            // backwards.
            if (segLen < 2) return null
            if (marker == 0xE1 && p + 10 <= b.size) {
                if (b[p + 4].toUnsigned() == 0x45 && b[p + 5].toUnsigned() == 0x78 &&
                    b[p + 6].toUnsigned() == 0x69 && b[p + 7].toUnsigned() == 0x66
                ) return p + 10
            }
            p += 2 + segLen
        }
        return null
    }

    private fun cr3Tiff(b: ByteArray): Int? {
        // "CMT1" marker followed by a byte-order mark at +4 = the embedded TIFF.
        for (i in 0..b.size - 8) {
            if (b[i].toUnsigned() == 0x43 && b[i + 1].toUnsigned() == 0x4D &&
                b[i + 2].toUnsigned() == 0x54 && b[i + 3].toUnsigned() == 0x31 &&
                (b[i + 4].toUnsigned() == 0x49 || b[i + 4].toUnsigned() == 0x4D)
            ) return i + 4
        }
        return null
    }

    private fun parseIfd0(b: ByteArray, tiff: Int, tags: IntArray, out: IntArray) {
        if (tiff < 0 || tiff + 8 > b.size) return
        // A first byte of 0x49 means little-endian. Anything else is read as big-endian.
        val le = b[tiff].toUnsigned() == 0x49
        val ifd0 = readU32(b, le, tiff + 4)
        // Offsets at or above 2^31 read as negative and are rejected.
        if (ifd0 < 0) return
        // The IFD offset is relative to the TIFF header start, not the file.
        var p = tiff + ifd0
        val n = readU16(b, le, p)
        // Capping the entry count stops a corrupt header from driving a long loop.
        if (n < 0 || n > 512) return
        p += 2
        repeat(n) {
            // Each entry is 12 bytes: tag, type, count and value. Because repeat is inline, return
            // leaves parseIfd0.
            if (p + 12 > b.size) return
            val tag = readU16(b, le, p)
            val i = tags.indexOf(tag)
            // Only 16 bits of the value field are read, which fits SHORT values stored inline. A
            // later duplicate tag overwrites an earlier one.
            if (i >= 0) out[i] = readU16(b, le, p + 8) // SHORT, inline
            p += 12
        }
    }

    private fun readU16(b: ByteArray, le: Boolean, p: Int): Int {
        if (p < 0 || p + 2 > b.size) return -1
        return if (le) (b[p].toUnsigned() or (b[p + 1].toUnsigned() shl 8))
        else ((b[p].toUnsigned() shl 8) or b[p + 1].toUnsigned())
    }

    private fun readU32(b: ByteArray, le: Boolean, p: Int): Int {
        if (p < 0 || p + 4 > b.size) return -1
        return if (le) (b[p].toUnsigned() or (b[p + 1].toUnsigned() shl 8) or
            (b[p + 2].toUnsigned() shl 16) or (b[p + 3].toUnsigned() shl 24))
        else ((b[p].toUnsigned() shl 24) or (b[p + 1].toUnsigned() shl 16) or
            (b[p + 2].toUnsigned() shl 8) or b[p + 3].toUnsigned())
    }

    /** XMP stores the rating as xmp:Rating="n" (attribute or element).
     *  Only the first 512 000 bytes are scanned. */
    private fun xmpRating(bytes: ByteArray): Int? {
        val needle = "xmp:Rating".toByteArray(Charsets.US_ASCII)
        val scan = minOf(bytes.size, 512_000)
        val at = indexOf(bytes, needle, scan)
        if (at < 0) return null
        // ISO-8859-1 maps each byte to one char. 48 bytes hold the tag, separator and number.
        val tail = String(bytes, at, minOf(48, bytes.size - at), Charsets.ISO_8859_1)
        // Matches both xmp:Rating="4" and <xmp:Rating>4. A negative value parses here and is
        // rejected by the caller's 0..5 check.
        val m = Regex("""xmp:Rating\s*[=>]\s*"?(-?\d+)""").find(tail)
        return m?.groupValues?.get(1)?.toIntOrNull()
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, limit: Int): Int {
        if (needle.isEmpty()) return -1
        outer@ for (i in 0..(minOf(limit, hay.size) - needle.size)) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    /** maps a RatingPercent value (0..100) to 0–5 stars */
    private fun percentToStars(p: Int): Int = when {
        // The cut-offs sit halfway between 0, 25, 50, 75 and 100. For example, 50 gives 3 stars
        // and 88 gives 5.
        p <= 0 -> 0
        p <= 12 -> 1
        p <= 37 -> 2
        p <= 62 -> 3
        p <= 87 -> 4
        else -> 5
    }

}
