/*
 * Persists the project list as one JSON array string in a private SharedPreferences file and
 * rebuilds it on load. save converts each Project through writeProject and writeSettings, and load
 * reverses this through readProject and readSettings. The readers use opt accessors with defaults
 * throughout, so missing keys, unknown enum names or an absent settings object fall back to fixed
 * values instead of failing. Each save replaces the whole stored array.
 */
package com.ellatra.app.data

import android.content.Context
import com.ellatra.app.domain.BillingIdentity
import com.ellatra.app.domain.BusinessStatus
import com.ellatra.app.domain.CaptureFormat
import com.ellatra.app.domain.DeliveryChannel
import com.ellatra.app.domain.Project
import com.ellatra.app.domain.ProjectSettings
import com.ellatra.app.domain.RightsMode
import com.ellatra.app.domain.WatermarkConfig
import com.ellatra.app.domain.WatermarkPosition
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistance légère des projets sur l'appareil (JSON dans les préférences).
 * Stocke les projets et tous leurs réglages (format, droits, invoicing, statut,
 * prix, identité, tampon, canaux de livraison).
 */
object ProjectStore {

    /**
     * The preferences file name and the single key holding the whole JSON array; changing either
     * leaves previously saved projects unreachable.
     */
    private const val PREFS = "gunther_projects"
    private const val KEY = "projects"

    /**
     * Returns an empty list when nothing has been saved yet; if parsing throws for any single
     * entry, runCatching discards the whole result and also yields an empty list.
     */
    fun load(context: Context): List<Project> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { readProject(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    fun save(context: Context, projects: List<Project>) {
        val arr = JSONArray()
        projects.forEach { arr.put(writeProject(it)) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    // ---------- projet ----------

    fun writeProject(p: Project): JSONObject = JSONObject().apply {
        put("id", p.id)
        put("name", p.name)
        put("dateLabel", p.dateLabel)
        put("photoCount", p.photoCount)
        put("delivered", p.delivered)
        put("place", p.place)
        put("client", p.client)
        put("coverUri", p.coverUri ?: JSONObject.NULL)
        put("settings", writeSettings(p.settings))
    }

    private fun writeSettings(s: ProjectSettings): JSONObject = JSONObject().apply {
        // Enums are stored by constant name, so renaming a constant makes older saved values fall
        // back to the defaults chosen in readSettings.
        put("format", s.format.name)
        put("rights", s.rights.name)
        put("invoicing", s.invoicing)
        put("status", s.status.name)
        put("pricePerPhoto", s.pricePerPhoto)
        put("billing", JSONObject().apply {
            put("name", s.billing.name)
            put("siret", s.billing.siret)
            put("address", s.billing.address)
            put("vat", s.billing.vat)
        })
        put("watermark", JSONObject().apply {
            put("enabled", s.watermark.enabled)
            put("logoUri", s.watermark.logoUri ?: JSONObject.NULL)
            put("position", s.watermark.position.name)
            put("sizePct", s.watermark.sizePct)
            put("opacityPct", s.watermark.opacityPct)
            put("offsetX", s.watermark.offsetX)
            put("offsetY", s.watermark.offsetY)
        })
        put("delivery", JSONArray().apply { s.delivery.forEach { put(it.name) } })
    }

    fun readProject(o: JSONObject): Project {
        // A null cover is written as JSONObject.NULL, which optString reads back as the text
        // "null", and a missing key reads as an empty string, so both cases and blank text map to
        // a null cover.
        val coverRaw = o.optString("coverUri")
        return Project(
            id = o.optString("id"),
            name = o.optString("name"),
            dateLabel = o.optString("dateLabel"),
            photoCount = o.optInt("photoCount"),
            delivered = o.optBoolean("delivered"),
            place = o.optString("place"),
            client = o.optString("client"),
            coverUri = if (coverRaw.isNullOrBlank() || coverRaw == "null") null else coverRaw,
            settings = o.optJSONObject("settings")?.let(::readSettings) ?: ProjectSettings(),
        )
    }

    private fun readSettings(o: JSONObject): ProjectSettings {
        val b = o.optJSONObject("billing")
        val w = o.optJSONObject("watermark")
        val delivery = o.optJSONArray("delivery")
        // Each field has its own default for missing or unreadable data: JPEG, WATERMARK_PREVIEW,
        // invoicing on, MICRO and price 0; an absent billing or watermark object gives empty
        // strings and a disabled watermark at BOTTOM_RIGHT with 24 percent size and 70 percent
        // opacity.
        return ProjectSettings(
            format = enumOrDefault(o.optString("format"), CaptureFormat.JPEG),
            rights = enumOrDefault(o.optString("rights"), RightsMode.WATERMARK_PREVIEW),
            invoicing = o.optBoolean("invoicing", true),
            status = enumOrDefault(o.optString("status"), BusinessStatus.MICRO),
            pricePerPhoto = o.optInt("pricePerPhoto", 0),
            billing = BillingIdentity(
                name = b?.optString("name") ?: "",
                siret = b?.optString("siret") ?: "",
                address = b?.optString("address") ?: "",
                vat = b?.optString("vat") ?: "",
            ),
            watermark = WatermarkConfig(
                enabled = w?.optBoolean("enabled", false) ?: false,
                logoUri = w?.optString("logoUri")?.let { if (it.isBlank() || it == "null") null else it },
                position = enumOrDefault(w?.optString("position"), WatermarkPosition.BOTTOM_RIGHT),
                sizePct = w?.optInt("sizePct", 24) ?: 24,
                opacityPct = w?.optInt("opacityPct", 70) ?: 70,
                offsetX = w?.optInt("offsetX", 0) ?: 0,
                offsetY = w?.optInt("offsetY", 0) ?: 0,
            ),
            delivery = buildSet {
                // Names that valueOf rejects are skipped one by one; if none survive, including a
                // saved empty set, ifEmpty substitutes QR and EMAIL, so writing [] and reading it
                // back gives {QR, EMAIL}.
                if (delivery != null) {
                    for (i in 0 until delivery.length()) {
                        runCatching { DeliveryChannel.valueOf(delivery.getString(i)) }
                            .getOrNull()?.let { add(it) }
                    }
                }
            }.ifEmpty { setOf(DeliveryChannel.QR, DeliveryChannel.EMAIL) },
        )
    }

    /**
     * Returns default when name is null or enumValueOf throws because it matches no constant of T
     * exactly; matching is case-sensitive, as writeSettings stores name.
     */
    private inline fun <reified T : Enum<T>> enumOrDefault(name: String?, default: T): T =
        name?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: default
}
