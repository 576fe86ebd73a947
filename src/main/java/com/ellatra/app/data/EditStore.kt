package com.ellatra.app.data

import android.content.Context
import android.content.SharedPreferences
import com.ellatra.app.edit.EditState
import org.json.JSONObject

/**
 * Persistance locale des ajustements ponctuels par photo (EditState).
 * Les clés d'un projet commencent par "<projectId>__". Sérialisé via LookStore.
 */
object EditStore {
    private const val PREF = "studio_photo_edits"
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Charge toutes les retouches → map clé photo → EditState (entrées illisibles ignorées). */
    fun loadAll(ctx: Context): Map<String, EditState> =
        prefs(ctx).all.mapNotNull { (k, v) ->
            val s = v as? String ?: return@mapNotNull null
            // Non-string values and entries that fail to decode are skipped, so one bad entry does
            // not hide the others.
            runCatching { k to LookStore.decode(JSONObject(s)) }.getOrNull()
        }.toMap()

    fun save(ctx: Context, key: String, edit: EditState) =
        prefs(ctx).edit().putString(key, LookStore.encode(edit, true).toString()).apply()

    fun remove(ctx: Context, key: String) =
        prefs(ctx).edit().remove(key).apply()

    /** Supprime toutes les retouches d'un projet (préfixe "<projectId>__…"). */
    fun clearProject(ctx: Context, projectId: String) {
        // The "__" separator keeps project "a" from clearing keys of project "ab".
        val p = "${projectId}__"
        val sp = prefs(ctx)
        val ed = sp.edit()
        // All removals go through one editor and are applied together.
        sp.all.keys.filter { it.startsWith(p) }.forEach(ed::remove)
        ed.apply()
    }

    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()
}
