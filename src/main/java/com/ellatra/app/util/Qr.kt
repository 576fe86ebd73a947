/*
 * Encodes text as a QR code with ZXing, using level M error correction, a one-module margin and
 * UTF-8. It then converts the boolean module matrix into an ARGB bitmap, with INK for set modules
 * and PAPER elsewhere.
 */
package com.ellatra.app.util

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Generate a QR bitmap (ink modules on paper). */
object Qr {
    private const val INK = 0xFF0B0B0B.toInt()
    private const val PAPER = 0xFFFFFFFF.toInt()

    fun encode(text: String, sizePx: Int): Bitmap? = try {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // The matrix dimensions are read back because they can differ from sizePx.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val off = y * w
            for (x in 0 until w) {
                // A true cell is a dark module.
                pixels[off + x] = if (matrix[x, y]) INK else PAPER
            }
        }
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, w, 0, 0, w, h)
        }
    } catch (_: Throwable) {
        null
    }
}
