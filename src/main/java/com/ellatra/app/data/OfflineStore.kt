package com.ellatra.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ellatra.app.camera.CapturedPhoto
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Índice offline por proyecto: metadatos de cada foto en SharedPreferences
 * más una miniatura local en disco. Best-effort: cualquier fallo usa el
 * valor por defecto.
 */
object OfflineStore {
    private const val PREF = "gunther_offline"

    /**
     * The name is the identity used to replace or remove entries, so the index holds one Rec per
     * name.
     */
    data class Rec(
        val handle: Int, val name: String, val sizeBytes: Long,
        val formatCode: Int, val capturedAt: Long, val orientation: Int,
    )

    private fun dir(ctx: Context): File =
        File(ctx.filesDir, "offline_thumbs").apply { mkdirs() }

    /** Sanea el nombre-clave de la foto para usarlo como fichero de miniatura. */
    private fun safe(key: String): String =
        key.replace(Regex("[^A-Za-z0-9._-]"), "_").take(140)

    /**
     * Every character outside A-Z, a-z, 0-9, dot, underscore and dash becomes "_", and the result
     * is cut to 140 characters. For example, "p1__IMG 01" becomes "p1__IMG_01.jpg".
     */
    private fun thumbFile(ctx: Context, key: String): File =
        File(dir(ctx), "${safe(key)}.jpg")

    fun load(ctx: Context, projectId: String): List<Rec> {
        val s = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(projectId, null) ?: return emptyList()
        return runCatching {
            // One malformed entry discards the whole index and returns an empty list.
            val a = JSONArray(s)
            (0 until a.length()).map { i ->
                a.getJSONObject(i).run {
                    // These keys ("size", "date", "orient") must stay in step with the ones
                    // written in save.
                    Rec(
                        optInt("handle"), optString("name"), optLong("size"),
                        optInt("format"), optLong("date"), optInt("orient"),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun save(ctx: Context, projectId: String, list: List<Rec>) {
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().apply {
                put("handle", it.handle); put("name", it.name)
                put("size", it.sizeBytes); put("format", it.formatCode)
                put("date", it.capturedAt); put("orient", it.orientation)
            })
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(projectId, a.toString()).apply()
    }

    /** Guarda la miniatura local + indexa (reemplaza un rec previo del mismo
     *  nombre para no duplicar). */
    fun put(ctx: Context, projectId: String, key: String, photo: CapturedPhoto, thumb: Bitmap?) {
        // A failed thumbnail write is swallowed, and the record is still indexed.
        if (thumb != null) {
            runCatching {
                FileOutputStream(thumbFile(ctx, key)).use {
                    thumb.compress(Bitmap.CompressFormat.JPEG, 80, it)
                }
            }
        }
        val rec = Rec(
            photo.handle, photo.name, photo.sizeBytes, photo.formatCode,
            photo.capturedAt, photo.orientation,
        )
        // Dropping any record with the same name before appending keeps names unique and puts the
        // newest record last.
        val list = load(ctx, projectId).filter { it.name != photo.name } + rec
        save(ctx, projectId, list)
    }

    /** Borra la foto del índice y su miniatura. */
    fun remove(ctx: Context, projectId: String, key: String, name: String) {
        // The index entry is removed even if deleting the thumbnail fails.
        runCatching { thumbFile(ctx, key).delete() }
        save(ctx, projectId, load(ctx, projectId).filter { it.name != name })
    }

    fun thumb(ctx: Context, key: String): Bitmap? {
        val f = thumbFile(ctx, key)
        if (!f.exists()) return null
        return runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
    }

    /** Limpia el índice de un proyecto y las miniaturas cuyo nombre empieza
     *  por el prefijo del proyecto. */
    fun clearProject(ctx: Context, projectId: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().remove(projectId).apply()
        // The prefix is sanitized the same way as thumbnail keys so that it matches them. For
        // example, project "a b" gives the prefix "a_b__".
        val prefix = safe("${projectId}__")
        dir(ctx).listFiles()?.forEach {
            if (it.isFile && it.name.startsWith(prefix)) runCatching { it.delete() }
        }
    }
}
