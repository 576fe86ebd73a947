package com.ellatra.app.edit

import android.graphics.ColorMatrix

/**
 * État d'édition COMPLET. Unifie le slider et le look.
 *
 * Géométrie :
 *  - [rotation] : angle en degrés (neutre modulo 360)
 *  - [crop]     : format de recadrage
 *  - [zoom]/[panX]/[panY] : zoom + décalage
 *  - [straighten] : redressement fin
 *
 * Les ajustements couleur/tonalité = sliders (avec Neutre 0) + [look]
 * modulé par [filterIntensity].
 */
data class EditState(
    // ── Sliders (neutre = 0) ────────────────────────────────────────────────
    val exposure: Float = 0f,
    val contrast: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val whites: Float = 0f,
    val blacks: Float = 0f,
    val temperature: Float = 0f,    // + chaud / − froid
    val tint: Float = 0f,
    val saturation: Float = 0f,
    val vibrance: Float = 0f,
    // ── Filtre, modulé par l'intensité ──────────────────────────────────────
    val look: Look? = null,
    val filterIntensity: Float = 1f,
    // ── Effets ───────────────────────────────────────────────────────────────
    val vignette: Float = 0f,
    val grain: Float = 0f,
    val matte: Float = 0f,          // film délavé
    val clarity: Float = 0f,
    // ── Géométrie (orientation + recadrage + pan/zoom) ──────────────────────
    val rotation: Int = 0,
    val crop: CropAspect = CropAspect.LIBRE,
    val zoom: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val straighten: Float = 0f,
) {
    /** Ajustements COULEUR uniquement (hors géométrie, vignette et grain). */
    val hasRenderEdits get() =
        exposure != 0f || contrast != 0f || highlights != 0f || shadows != 0f ||
            whites != 0f || blacks != 0f || temperature != 0f || tint != 0f ||
            saturation != 0f || vibrance != 0f || matte != 0f || clarity != 0f || look != null

    /** Au moins une transformation géométrique active ? */
    val hasGeometry get() =
        rotation % 360 != 0 || crop != CropAspect.LIBRE || zoom != 1f ||
            panX != 0f || panY != 0f || straighten != 0f

    /** Aucune édition (couleur, effets ou géométrie) ? */
    val isNeutral get() =
        exposure == 0f && contrast == 0f && highlights == 0f && shadows == 0f &&
            whites == 0f && blacks == 0f && temperature == 0f && tint == 0f &&
            saturation == 0f && vibrance == 0f && look == null && vignette == 0f &&
            grain == 0f && matte == 0f && clarity == 0f && !hasGeometry

    /** Copie qui reprend toute la couleur, le filtre et les effets de [src],
     *  et GARDE la géométrie de [this]. */
    fun withLookFrom(src: EditState): EditState = copy(
        exposure = src.exposure, contrast = src.contrast,
        highlights = src.highlights, shadows = src.shadows,
        whites = src.whites, blacks = src.blacks,
        temperature = src.temperature, tint = src.tint,
        saturation = src.saturation, vibrance = src.vibrance,
        look = src.look, filterIntensity = src.filterIntensity,
        vignette = src.vignette, grain = src.grain,
        matte = src.matte, clarity = src.clarity,
        // géométrie conservée : rotation/crop/zoom/pan/straighten de [this].
    )

    /** Remet à zéro tous les curseurs de couleur/filtre. Le crop, le zoom et le
     *  redressement restent ceux de [this]. */
    fun colorNeutral(): EditState = copy(
        exposure = 0f, contrast = 0f,
        highlights = 0f, shadows = 0f,
        whites = 0f, blacks = 0f,
        temperature = 0f, tint = 0f,
        saturation = 0f, vibrance = 0f,
        look = null, matte = 0f, clarity = 0f,
        // vignette + grain + intensité RESTENT.
    )

    /** Recadrage + effets de tirage, PAS d'étalonnage couleur. Conserve la
     *  géométrie et intègre vignette + grain effectifs (filtre compris),
     *  remet le filtre/sliders à zéro. */
    fun forRawExport(): EditState = colorNeutral().copy(
        vignette = effVignette(), grain = effGrain(),
    )

    // ── Helpers de combinaison (Look + intensité + sliders) ─────────────────
    internal fun combined(): FilterDeltas {
        val l = look?.deltas ?: FilterDeltas()
        val k = filterIntensity
        // Look deltas scale with intensity and sliders add unscaled: look contrast 0.4 at
        // intensity 0.5 plus slider 0.1 gives 0.3. Fade comes only from the look.
        return FilterDeltas(
            exposure = l.exposure * k + exposure,
            contrast = l.contrast * k + contrast,
            warmth = l.warmth * k + temperature,
            tint = l.tint * k + tint,
            sat = l.sat * k + saturation,
            fade = l.fade * k,
            highlights = l.highlights * k + highlights,
            shadows = l.shadows * k + shadows,
            whites = l.whites * k + whites,
            blacks = l.blacks * k + blacks,
        )
    }

    fun toneHighlights(): Float = combined().highlights
    fun toneShadows(): Float = combined().shadows
    /**
     * Matte ignores the look and intensity; only the slider counts.
     */
    fun toneMatte(): Float = matte
    /**
     * Look and slider are summed, then clamped: vignette 0.8 plus look 0.5 at intensity 1 gives 1.
     */
    fun effGrain(): Float = (grain + (look?.deltas?.grain ?: 0f) * filterIntensity).coerceIn(0f, 1f)
    fun effVignette(): Float = (vignette + (look?.deltas?.vignette ?: 0f) * filterIntensity).coerceIn(0f, 1f)
    /**
     * The look part comes from flash, not deltas, and the result stays within −1 to 1.
     */
    fun effClarity(): Float = (clarity + (look?.flash?.clarity ?: 0f) * filterIntensity).coerceIn(-1f, 1f)

    /** Vrai si AUCUNE courbe de ton à appliquer (bake inutile). */
    val toneNeutral: Boolean
        get() = ToneCurve.isNeutral(toneHighlights(), toneShadows(), toneMatte(), effClarity())

    // ── Matrice couleur ─────────────────────────────────────────────────────
    fun colorMatrixArray(): FloatArray {
        // Each postConcat applies after the steps before it, so order matters: contrast pivots on
        // values already scaled by exposure, and blacks shift after the whites gain.
        val m = combined()
        val cm = ColorMatrix()
        // Saturation
        cm.setSaturation((1f + m.sat).coerceIn(0f, 2f))
        // Exposition (gain linéaire)
        val ex = 1f + m.exposure * 0.60f
        // Exposure 1 gives a 1.6× gain on R, G and B; alpha is untouched.
        cm.postConcat(ColorMatrix(floatArrayOf(
            ex, 0f, 0f, 0f, 0f,  0f, ex, 0f, 0f, 0f,  0f, 0f, ex, 0f, 0f,  0f, 0f, 0f, 1f, 0f)))
        // Contraste (autour du gris milieu)
        val c = 1f + m.contrast * 0.60f
        // This offset keeps mid-grey 128 fixed on the 0–255 scale: c = 1.3 gives t = −38.4, and
        // 128·1.3 − 38.4 = 128.
        val t = 128f * (1f - c)
        cm.postConcat(ColorMatrix(floatArrayOf(
            c, 0f, 0f, 0f, t,  0f, c, 0f, 0f, t,  0f, 0f, c, 0f, t,  0f, 0f, 0f, 1f, 0f)))
        // Blancs (gain linéaire type exposition) + Noirs (décalage de niveau de base)
        val wgain = (1f + m.whites * 0.75f).coerceAtLeast(0f)
        // Clamped at zero so whites at or below about −1.33 give black rather than a negative
        // gain; whites −1 gives 0.25.
        cm.postConcat(ColorMatrix(floatArrayOf(
            wgain, 0f, 0f, 0f, 0f,  0f, wgain, 0f, 0f, 0f,  0f, 0f, wgain, 0f, 0f,  0f, 0f, 0f, 1f, 0f)))
        // Blacks 1 adds 55 to every channel; negative values pull the base level down.
        val bs = m.blacks * 55f
        cm.postConcat(ColorMatrix(floatArrayOf(
            1f, 0f, 0f, 0f, bs,  0f, 1f, 0f, 0f, bs,  0f, 0f, 1f, 0f, bs,  0f, 0f, 0f, 1f, 0f)))
        // Température (chaud/froid) : + chaud => + R, − B
        val temp = m.warmth * 35f
        // Warmth adds to red and removes the same amount from blue: temperature 1 gives ±35.
        cm.postConcat(ColorMatrix(floatArrayOf(
            1f, 0f, 0f, 0f, temp,  0f, 1f, 0f, 0f, 0f,  0f, 0f, 1f, 0f, -temp,  0f, 0f, 0f, 1f, 0f)))
        // Teinte (vert ↔ magenta)
        val tnt = m.tint * 30f
        // Only green moves, so positive tint lowers green and shifts toward magenta.
        cm.postConcat(ColorMatrix(floatArrayOf(
            1f, 0f, 0f, 0f, 0f,  0f, 1f, 0f, 0f, -tnt,  0f, 0f, 1f, 0f, 0f,  0f, 0f, 0f, 1f, 0f)))
        // Fade Film (levage noir => tonalité film délavé)
        if (m.fade != 0f) {
            // Applied last, so fade 1 lifts every channel by 40 after all other steps.
            val lift = m.fade * 40f
            cm.postConcat(ColorMatrix(floatArrayOf(
                1f, 0f, 0f, 0f, lift,  0f, 1f, 0f, 0f, lift,  0f, 0f, 1f, 0f, lift,  0f, 0f, 0f, 1f, 0f)))
        }
        return cm.array
    }
}
