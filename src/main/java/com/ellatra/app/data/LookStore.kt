/*
 * Saves and restores one project's EditState as a single JSON string in private SharedPreferences,
 * keyed by the project id. save always calls encode without geometry, so rotation, crop, zoom, pan
 * and straighten come back from a saved entry at decode's defaults. Geometry goes into the JSON
 * only when a caller uses encode with withGeometry directly. load returns an empty EditState when
 * nothing is stored.
 */
package com.ellatra.app.data

import android.content.Context
import com.ellatra.app.edit.CropAspect
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.Looks
import org.json.JSONObject

/**
 * Persiste el REVELADO (ajustes) como un JSON por proyecto en
 * SharedPreferences. La geometría (girar/recortar/enderezar/zoom) sólo se
 * escribe con withGeometry. Best-effort: JSON corrupto ⇒ estado vacío,
 * nunca crashea.
 */
object LookStore {
    private const val PREF = "gunther_looks"

    fun load(ctx: Context, projectId: String): EditState {
        val s = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(projectId, null) ?: return EditState()
        // runCatching catches both a JSONObject parse failure and any exception thrown inside
        // decode, so corrupt text yields an empty EditState.
        return runCatching { decode(JSONObject(s)) }.getOrDefault(EditState())
    }

    /**
     * Overwrites any earlier entry for the same project id; apply() commits the change
     * asynchronously.
     */
    fun save(ctx: Context, projectId: String, edit: EditState) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(projectId, encode(edit).toString()).apply()
    }

    fun encode(e: EditState, withGeometry: Boolean = false): JSONObject =
        JSONObject().apply {
            put("exposure", e.exposure.toDouble()); put("contrast", e.contrast.toDouble())
            put("highlights", e.highlights.toDouble()); put("shadows", e.shadows.toDouble())
            put("whites", e.whites.toDouble()); put("blacks", e.blacks.toDouble())
            put("temperature", e.temperature.toDouble()); put("tint", e.tint.toDouble())
            put("saturation", e.saturation.toDouble()); put("vibrance", e.vibrance.toDouble())
            put("filterIntensity", e.filterIntensity.toDouble())
            put("vignette", e.vignette.toDouble()); put("grain", e.grain.toDouble())
            put("matte", e.matte.toDouble()); put("clarity", e.clarity.toDouble())
            // A null look is written as an empty string, and decode passes that string straight to
            // Looks.byName.
            put("look", e.look?.name ?: "")
            if (withGeometry) {
                put("rotation", e.rotation)
                put("crop", e.crop.name)
                put("zoom", e.zoom.toDouble())
                put("panX", e.panX.toDouble())
                put("panY", e.panY.toDouble())
                put("straighten", e.straighten.toDouble())
            }
        }

    /**
     * Every key is optional. For example, {"exposure":0.5} decodes to exposure 0.5,
     * filterIntensity 1.0, zoom 1.0, rotation 0, crop LIBRE, and 0 for every other number. An
     * unknown crop name makes valueOf throw, and runCatching turns that into LIBRE.
     */
    fun decode(o: JSONObject): EditState = EditState(
        exposure = o.optDouble("exposure", 0.0).toFloat(),
        contrast = o.optDouble("contrast", 0.0).toFloat(),
        highlights = o.optDouble("highlights", 0.0).toFloat(),
        shadows = o.optDouble("shadows", 0.0).toFloat(),
        whites = o.optDouble("whites", 0.0).toFloat(),
        blacks = o.optDouble("blacks", 0.0).toFloat(),
        temperature = o.optDouble("temperature", 0.0).toFloat(),
        tint = o.optDouble("tint", 0.0).toFloat(),
        saturation = o.optDouble("saturation", 0.0).toFloat(),
        vibrance = o.optDouble("vibrance", 0.0).toFloat(),
        filterIntensity = o.optDouble("filterIntensity", 1.0).toFloat(),
        vignette = o.optDouble("vignette", 0.0).toFloat(),
        grain = o.optDouble("grain", 0.0).toFloat(),
        matte = o.optDouble("matte", 0.0).toFloat(),
        clarity = o.optDouble("clarity", 0.0).toFloat(),
        look = Looks.byName(o.optString("look", "")),
        rotation = o.optInt("rotation", 0),
        crop = runCatching { CropAspect.valueOf(o.optString("crop", "LIBRE")) }
            .getOrDefault(CropAspect.LIBRE),
        zoom = o.optDouble("zoom", 1.0).toFloat(),
        panX = o.optDouble("panX", 0.0).toFloat(),
        panY = o.optDouble("panY", 0.0).toFloat(),
        straighten = o.optDouble("straighten", 0.0).toFloat(),
    )
}
