package com.ellatra.app.camera

/**
 * JNI bridge for the native device reset.
 */
object UsbNative {
    init {
        // A missing native library is tolerated; resetSafe then reports failure.
        runCatching { System.loadLibrary("ellatra_raw") }
    }

    /**
     * Resets the device behind [fd]. Returns the native result, or -1 if the
     * native call fails.
     */
    fun resetSafe(fd: Int): Int = runCatching { reset(fd) }.getOrDefault(-1)

    /**
     * Called only through resetSafe, which turns any thrown error, such as an unloaded library,
     * into -1.
     */
    private external fun reset(fd: Int): Int
}
