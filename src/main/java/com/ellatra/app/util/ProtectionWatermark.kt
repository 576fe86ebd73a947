/*
 * Paints translucent watermarks on a w×h canvas, as repeated text or a repeated bitmap. Both
 * methods rotate -30° about the center and tile a staggered grid reaching one diagonal beyond
 * every edge, so rotated tiles still cover the corners. save/restore keep the rotation from
 * affecting the caller's later drawing.
 */
package com.ellatra.app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Overlay watermarking.
 *  - [draw]      : the big diagonal text mark.
 *  - [drawLogo]  : the same diagonal grid repeated with a logo bitmap.
 */
object ProtectionWatermark {

    fun draw(canvas: Canvas, w: Float, h: Float, text: String) {
        // Blank text falls back to a fixed default label, and any other text is uppercased.
        val label = if (text.isBlank()) "HALVERSEN" else text.uppercase()
        // Text size is 4.5% of the shorter side, with a floor of 14. For example, 1080×1920 gives
        // 48.6.
        val baseText = max(14f, min(w, h) * 0.045f)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            alpha = 64
            textSize = baseText
            isFakeBoldText = true
            letterSpacing = 0.12f
        }
        // Copies the size, bold and spacing, then swaps the colour. It is drawn 1.5 px offset
        // beneath the fill.
        val shadow = Paint(fill).apply { color = Color.BLACK; alpha = 40 }

        val textW = fill.measureText(label)
        val colStep = textW + baseText * 3.2f     // horizontal gap so repeats don't touch
        val rowStep = baseText * 4.5f
        val diag = sqrt(w * w + h * h)

        canvas.save()
        canvas.rotate(-30f, w / 2f, h / 2f)
        var row = 0
        var y = -diag
        while (y < h + diag) {
            // Odd rows shift by half a column, which staggers the grid.
            val xStart = -diag + if (row % 2 == 0) 0f else colStep / 2f
            var x = xStart
            while (x < w + diag) {
                canvas.drawText(label, x + 1.5f, y + 1.5f, shadow)
                canvas.drawText(label, x, y, fill)
                x += colStep
            }
            y += rowStep
            row++
        }
        canvas.restore()
    }

    /**
     * Tile [logo] in the same staggered diagonal grid as [draw].
     * Preserves the bitmap's alpha channel; skipped for degenerate bitmaps.
     */
    fun drawLogo(canvas: Canvas, w: Float, h: Float, logo: Bitmap) {
        if (logo.width <= 0 || logo.height <= 0) return
        // Logo width is 16% of the shorter side, at least 48, and the height keeps the aspect
        // ratio. For example, 1080 gives 172.8, and a 200×100 logo becomes 86.4 high.
        val logoW = max(48f, min(w, h) * 0.16f)
        val logoH = logoW * logo.height / logo.width
        val colStep = logoW * 1.9f      // wide gaps between logos
        val rowStep = logoH * 2.1f
        val diag = sqrt(w * w + h * h)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // Paint alpha scales the bitmap's own per-pixel alpha.
            alpha = 82
        }

        canvas.save()
        canvas.rotate(-30f, w / 2f, h / 2f)
        var row = 0
        var y = -diag
        while (y < h + diag) {
            var x = -diag + if (row % 2 == 0) 0f else colStep / 2f
            while (x < w + diag) {
                // A null source rect scales the whole bitmap into each destination rect.
                canvas.drawBitmap(logo, null, RectF(x, y, x + logoW, y + logoH), paint)
                x += colStep
            }
            y += rowStep
            row++
        }
        canvas.restore()
    }
}
