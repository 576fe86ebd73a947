package com.ellatra.app.edit

/**
 * JNI binding to the native "ellatra_raw" library. All availability checks
 * live in [RawDecoder].
 *
 * Matches Java_com_ellatra_app_edit_RawNative_decodeLinearHalf in the native code.
 *
 *  - Input:  [data] RAW file bytes, [maxLongEdge] long-edge cap.
 *  - Output: fills [outWH] with {width, height} and returns the half-float RGBA
 *            pixel data, or null on failure.
 */
object RawNative {
    @Volatile
    private var loaded = false

    @Volatile
    var available: Boolean = false
        private set

    init {
        // Runs once, on first access to RawNative. Any load failure leaves available false, so
        // RawDecoder never calls decodeLinearHalf.
        try {
            System.loadLibrary("ellatra_raw")
            loaded = true
            available = true
        } catch (e: Throwable) {
            loaded = false
            available = false
        }
    }

    external fun decodeLinearHalf(data: ByteArray, maxLongEdge: Int, outWH: IntArray): ShortArray?
}
