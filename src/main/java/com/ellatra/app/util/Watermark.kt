package com.ellatra.app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.domain.WatermarkPosition
import kotlin.math.sqrt

/**
 * Dibuja el LOGO de marca de agua sobre un Canvas, respetando posición, tamaño, opacidad y
 * desplazamiento. El tamaño es relativo a las dimensiones del canvas.
 */
object Watermark {

    fun draw(canvas: Canvas, w: Float, h: Float, logo: Bitmap, config: WatermarkConfig) {
        // Draws nothing for an empty canvas or logo. This also keeps the width division below
        // nonzero.
        if (w <= 0f || h <= 0f || logo.width <= 0 || logo.height <= 0) return
        // This is the geometric mean of the sides, not the diagonal: 1600x900 gives 1200.
        val diag = sqrt(w * h)
        // sizePct is clamped to 8–60%. With diag 1200 the logo starts 96–720 px wide.
        val size = diag * (config.sizePct / 100f).coerceIn(0.08f, 0.6f)
        val margin = diag * 0.03f
        // Escalar al ancho `size` y FORZAR a que el alto también quepa (el logo puede ser alto):
        // así nunca se sale de la imagen aunque sea muy retrato. Solo reduce, nunca agranda.
        val baseW = size
        val baseH = logo.height.toFloat() * baseW / logo.width.toFloat()
        // Fits both sides within the short canvas side minus margins. The floor of 0 stops a
        // negative scale when the margins exceed that side.
        val fitScale = minOf(1f, (minOf(w, h) - margin * 2f) / baseW, (minOf(w, h) - margin * 2f) / baseH)
            .coerceAtLeast(0f)
        val lw = baseW * fitScale
        val lh = baseH * fitScale

        // The else branches cover the right column here and the bottom row below.
        val baseX = when (config.position) {
            WatermarkPosition.TOP_LEFT, WatermarkPosition.MID_LEFT, WatermarkPosition.BOTTOM_LEFT -> margin
            WatermarkPosition.TOP_CENTER, WatermarkPosition.MID_CENTER, WatermarkPosition.BOTTOM_CENTER -> (w - lw) / 2f
            else          -> w - lw - margin
        }
        val baseY = when (config.position) {
            WatermarkPosition.TOP_LEFT, WatermarkPosition.TOP_CENTER, WatermarkPosition.TOP_RIGHT -> margin
            WatermarkPosition.MID_LEFT, WatermarkPosition.MID_CENTER, WatermarkPosition.MID_RIGHT -> (h - lh) / 2f
            else          -> h - lh - margin
        }
        // Desplazamiento relativo al tamaño real del canvas → queda calculado en los píxeles
        // del canvas, a cualquier resolución.
        val ox = config.offsetX / 340f * diag
        // An offset of 34 shifts by a tenth of diag, which is 120 px when diag is 1200.
        val oy = config.offsetY / 340f * diag
        val dst = RectF(baseX + ox, baseY + oy, baseX + ox + lw, baseY + oy + lh)

        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            // 50% gives alpha 127. Values outside 0–100 are clamped.
            alpha = (config.opacityPct / 100f * 255f).toInt().coerceIn(0, 255)
        }
        canvas.drawBitmap(logo, null, dst, paint)
    }
}
