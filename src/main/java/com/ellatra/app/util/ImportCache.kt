package com.ellatra.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Persistent cache of decoded import frames, stored as JPEGs in filesDir and
 * evicted least-recently-used first when over a storage budget.
 */
object ImportCache {
    private fun dir(ctx: Context): File = File(ctx.filesDir, "imports").apply { mkdirs() }

    private fun keyFile(ctx: Context, key: String): File {
        // Unsafe characters become "_" and names are cut to 140 chars, so distinct keys can share
        // one file.
        val safe = key.replace(Regex("[^A-Za-z0-9._-]"), "_").take(140)
        return File(dir(ctx), "$safe.jpg")
    }

    fun has(ctx: Context, key: String): Boolean = keyFile(ctx, key).exists()

    /**
     * The cached frame file, or null on miss. Does NOT decode; use [decode]
     * to load the bitmap on demand.
     */
    fun get(ctx: Context, key: String): File? {
        val f = keyFile(ctx, key)
        if (!f.exists()) return null
        // The modification time is the LRU order that enforceBudget sorts by. A failed touch is
        // ignored.
        runCatching { f.setLastModified(System.currentTimeMillis()) }    // LRU touch
        return f
    }

    /** Decode a cached frame on demand (one bitmap at a time). */
    fun decode(f: File): Bitmap? = runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()

    fun put(ctx: Context, key: String, bitmap: Bitmap, budgetBytes: Long, quality: Int = 90) {
        // Write and compress failures are swallowed and their partial file deleted, so the frame
        // is cached again later. If the write throws, the budget pass is skipped.
        runCatching {
            FileOutputStream(keyFile(ctx, key)).use {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)) throw IOException("compress")
            }
            // This runs after the write, so the new file counts. As the newest it goes last, but
            // it is still deleted if it alone exceeds the budget.
            enforceBudget(ctx, budgetBytes)
        }.onFailure { keyFile(ctx, key).delete() }
    }

    /**
     * Drop one cache entry. Returns true when a file was deleted. No-op -> false.
     */
    fun remove(ctx: Context, key: String): Boolean {
        val f = keyFile(ctx, key)
        return f.exists() && f.delete()
    }

    fun usedBytes(ctx: Context): Long =
        dir(ctx).listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    /** Bytes belonging to one project (keys are prefixed "<projectId>__"). */
    fun usedBytes(ctx: Context, projectId: String): Long {
        // This applies the same substitution as keyFile, so the prefix matches the stored names.
        val prefix = projectId.replace(Regex("[^A-Za-z0-9._-]"), "_") + "__"
        return dir(ctx).listFiles()
            ?.filter { it.isFile && it.name.startsWith(prefix) }
            ?.sumOf { it.length() } ?: 0L
    }

    fun count(ctx: Context): Int = dir(ctx).listFiles()?.count { it.isFile } ?: 0

    fun enforceBudget(ctx: Context, budgetBytes: Long) {
        // Files are sorted oldest first. If listing fails, nothing is evicted.
        val files = dir(ctx).listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        var i = 0
        while (total > budgetBytes && i < files.size) {
            val f = files[i]; val len = f.length()
            // A failed delete leaves the total unchanged, and the loop moves on.
            if (f.delete()) total -= len
            i++
        }
    }

    /** Wipe the whole persistent cache; returns the bytes it held. */
    fun clear(ctx: Context): Long {
        // The size is measured first, so the result is the prior size even if deletion is partial.
        val bytes = usedBytes(ctx)
        // The next dir() call recreates the directory.
        dir(ctx).deleteRecursively()
        return bytes
    }

    /** Drop just one project's cached frames ("<projectId>__…"); returns bytes freed. */
    fun clearProject(ctx: Context, projectId: String): Long {
        val prefix = projectId.replace(Regex("[^A-Za-z0-9._-]"), "_") + "__"
        var freed = 0L
        dir(ctx).listFiles()?.forEach { f ->
            if (f.isFile && f.name.startsWith(prefix)) {
                val len = f.length()
                if (f.delete()) freed += len
            }
        }
        return freed
    }
}
