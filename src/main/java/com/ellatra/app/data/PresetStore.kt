/*
 * Keeps named edit settings as one JSON array string in private SharedPreferences. Every change
 * loads the list, filters it, then saves the whole array again. add and remove return the list
 * they wrote, so callers need not reload. toJson and fromJson map each entry to a flat object of
 * effect values plus the look name, and geometry fields are never written.
 */
package com.ellatra.app.data

import android.content.Context
import com.ellatra.app.edit.CropAspect
import com.ellatra.app.edit.EditState
import com.ellatra.app.edit.Looks
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rendus personnalisés persistés en local :
 * nom → réglages sauvegardés, réduits aux seuls effets
 * (le recadrage n'est pas conservé dans le rendu).
 */
object PresetStore {
    private const val PREF = "gunther_rendus"
    private const val KEY = "list"

    fun load(ctx: Context): List<SavedRendu> {
        // Nothing stored yet yields an empty list rather than an error.
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        // Any parse failure, even in a single entry, discards the whole list and returns it empty
        // until the next save overwrites the value.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i -> fromJson(arr.getJSONObject(i)) }
        }.getOrDefault(emptyList())
    }

    fun save(ctx: Context, list: List<SavedRendu>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after already sees the new list.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    /** Enregistre (ou remplace même nom) un rendu à partir des réglages courants, sans recadrage. */
    fun add(ctx: Context, name: String, edit: EditState): List<SavedRendu> {
        // Geometry is reset to neutral values, so applying the preset later never rotates, crops
        // or reframes a photo.
        val clean = edit.copy(
            rotation = 0, crop = CropAspect.LIBRE,
            zoom = 1f, panX = 0f, panY = 0f, straighten = 0f,
        )
        // Names match after trimming and ignoring case. Adding " Soir" while "soir" exists drops
        // the old entry and appends "Soir", so a replaced preset moves to the end.
        val updated = load(ctx).filterNot { it.name.equals(name.trim(), true) } +
            SavedRendu(name.trim(), clean)
        save(ctx, updated)
        return updated
    }

    fun remove(ctx: Context, name: String): List<SavedRendu> {
        // Here the name must match exactly, case and spaces included, and an unknown name still
        // rewrites the unchanged list.
        val updated = load(ctx).filterNot { it.name == name }
        save(ctx, updated)
        return updated
    }

    private fun toJson(r: SavedRendu): JSONObject {
        val e = r.edit
        return JSONObject().apply {
            put("name", r.name)
            put("exposure", e.exposure.toDouble()); put("contrast", e.contrast.toDouble())
            put("highlights", e.highlights.toDouble()); put("shadows", e.shadows.toDouble())
            put("whites", e.whites.toDouble()); put("blacks", e.blacks.toDouble())
            put("temperature", e.temperature.toDouble()); put("tint", e.tint.toDouble())
            put("saturation", e.saturation.toDouble()); put("vibrance", e.vibrance.toDouble())
            put("filterIntensity", e.filterIntensity.toDouble())
            put("vignette", e.vignette.toDouble()); put("grain", e.grain.toDouble())
            put("matte", e.matte.toDouble()); put("clarity", e.clarity.toDouble())
            // Look présent → son nom ; sinon chaîne vide.
            put("look", e.look?.name ?: "")
        }
    }

    /**
     * Missing keys read as 0 except filterIntensity, which reads as 1.0. Fields never stored, such
     * as crop and rotation, take EditState's own defaults.
     */
    private fun fromJson(o: JSONObject): SavedRendu = SavedRendu(
        name = o.optString("name"),
        edit = EditState(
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
        ),
    )
}
