/*
 * Paints two optional full-canvas overlays onto a caller's canvas: a radial vignette that darkens
 * the edges, then tiled film grain. Each overlay is skipped when its strength is 0 or less, and
 * every grain draw reuses one shared noise tile.
 */
package com.ellatra.app.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Build
import java.util.Random
import kotlin.math.max

/** Shared vignette + film-grain overlay, drawn directly onto a canvas. */
object Effects {

    /**
     * Built on first use with a fixed seed, so the grain pattern is identical on every draw; grey
     * levels span 68..187.
     */
    private val noise: Bitmap by lazy {
        val n = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
        val rnd = Random(1234)
        val px = IntArray(128 * 128)
        for (i in px.indices) {
            val v = (68 + rnd.nextInt(120)).coerceIn(0, 255)
            px[i] = 0xFF shl 24 or (v shl 16) or (v shl 8) or v
        }
        n.setPixels(px, 0, 128, 0, 0, 128, 128)
        n
    }

    fun draw(canvas: Canvas, w: Float, h: Float, vignette: Float, grain: Float) {
        if (vignette > 0f) {
            // radial darkening centred on the canvas
            val a = (190f * vignette).toInt().coerceIn(0, 255)
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(
                    w / 2f, h / 2f, max(w, h) * 0.72f,
                    intArrayOf(0x00000000, Color.argb(a, 0, 0, 0)),
                    floatArrayOf(0.45f, 1f), Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRect(0f, 0f, w, h, p)
        }
        if (grain > 0f) {
            val p = Paint().apply {
                val s = BitmapShader(noise, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                // scale noise tile with canvas so grain reads consistently
                val sc = (max(w, h) / 1600f).coerceAtLeast(0.25f)
                val mtx = Matrix(); mtx.setScale(sc, sc)
                s.setLocalMatrix(mtx)
                shader = s
                // BlendMode needs Q or later; older devices fall back to plain alpha blending at a
                // weaker 45 scale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    blendMode = BlendMode.OVERLAY
                    alpha = (150f * grain).toInt().coerceIn(0, 255)
                } else {
                    alpha = (45f * grain).toInt().coerceIn(0, 255)
                }
            }
            canvas.drawRect(0f, 0f, w, h, p)
        }
    }
}
