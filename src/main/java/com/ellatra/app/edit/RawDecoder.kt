package com.ellatra.app.edit

/**
 * Decodes RAW file bytes to a linear half-float RGBA buffer through [RawNative].
 * Callers never touch the [com.ellatra.app.edit.RawNative] JNI directly.
 */
object RawDecoder {
    fun isAvailable(): Boolean = RawNative.available

    /**
     * Decode [bytes] capped at [maxLongEdge] px long edge; null on any failure or
     * when the native library is absent.
     */
    fun decode(bytes: ByteArray, maxLongEdge: Int = 2048): RawImage? {
        if (!RawNative.available) return null
        // Native code writes width, then height, into these two slots.
        val outWH = IntArray(2)
        // A throw from the native decoder is treated the same as a null return.
        val buf = try {
            RawNative.decodeLinearHalf(bytes, maxLongEdge, outWH)
        } catch (e: Throwable) {
            null
        } ?: return null
        val w = outWH[0]
        val h = outWH[1]
        // Non-positive dimensions mean no usable image, so the buffer is dropped even if one came
        // back.
        if (w <= 0 || h <= 0) return null
        return RawImage(w, h, buf)
    }

    /** Full decode for the gallery: same as [decode]. */
    fun decodeFull(bytes: ByteArray, maxLongEdge: Int = 2048): RawImage? = decode(bytes, maxLongEdge)
}
