/*
 * Keeps all delivery records as a single JSON array string in private SharedPreferences. add reads
 * the whole list through load, appends one record and rewrites the full array through save.
 */
package com.ellatra.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object DeliveryStore {
    private const val PREF = "studio_deliveries"
    private const val KEY = "list"

    fun load(ctx: Context): List<DeliveryRecord> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Any parsing failure, such as malformed JSON or a non-object element, drops the whole
        // list and returns it empty rather than partially.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Absent fields fall back to "" for strings and 0 for numbers through the opt
                // getters.
                DeliveryRecord(
                    projectId = o.optString("projectId"),
                    clientUrl = o.optString("clientUrl"),
                    token = o.optString("token"),
                    dateMs = o.optLong("dateMs"),
                    photoCount = o.optInt("photoCount"),
                    coverName = o.optString("coverName"),
                    coverPath = o.optString("coverPath"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(ctx: Context, list: List<DeliveryRecord>) {
        val arr = JSONArray()
        list.forEach { r ->
            arr.put(JSONObject().apply {
                put("projectId", r.projectId)
                put("clientUrl", r.clientUrl)
                put("token", r.token)
                put("dateMs", r.dateMs)
                put("photoCount", r.photoCount)
                put("coverName", r.coverName)
                put("coverPath", r.coverPath)
            })
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    fun add(ctx: Context, r: DeliveryRecord): List<DeliveryRecord> {
        // No deduplication: adding an identical record twice stores two entries.
        val next = load(ctx) + r
        save(ctx, next)
        return next
    }
}
