package com.ellatra.app.util

import android.content.Context
import java.io.File

object RawCache {

    private fun dir(ctx: Context): File = File(ctx.filesDir, "raws").apply { mkdirs() }

    private fun keyFile(ctx: Context, key: String): File {
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_", and
        // the name is cut to 140 characters. So "a/b" and "a:b" share the file "a_b.raw".
        val safe = key.replace(Regex("[^A-Za-z0-9._-]"), "_").take(140)
        return File(dir(ctx), "$safe.raw")
    }

    fun has(ctx: Context, key: String): Boolean = keyFile(ctx, key).exists()
    fun length(ctx: Context, key: String): Long = keyFile(ctx, key).length()

    fun get(ctx: Context, key: String): ByteArray? {
        val f = keyFile(ctx, key)
        if (!f.exists()) return null
        // Toca la fecha de modificación para tratarlo como "usado recientemente" (LRU)
        runCatching { f.setLastModified(System.currentTimeMillis()) }
        // Null when the file is missing or cannot be read.
        return runCatching { f.readBytes() }.getOrNull()
    }

    /**
     * Writes bytes under key, then trims the cache to budgetBytes while keeping pinned and key
     * itself. Returns false only if the write or rename failed. Errors during trimming are
     * ignored.
     */
    fun put(
        ctx: Context,
        key: String,
        bytes: ByteArray,
        budgetBytes: Long,
        pinned: Set<String> = emptySet(),
    ): Boolean {
        val f = keyFile(ctx, key)
        // The bytes go to a ".part" sibling first, so the ".raw" name only appears once fully
        // written. isRaw ignores ".part" files.
        val tmp = File(f.parentFile, f.name + ".part")
        val ok = runCatching {
            tmp.writeBytes(bytes)
            // renameTo falla a veces si el destino existe en algunos FS; borrar el destino y reintentar
            tmp.renameTo(f) || (f.delete() && tmp.renameTo(f))
        }.getOrElse { false }
        if (!ok) {
            runCatching { tmp.delete() }
            return false
        }
        // Aprovechar el momento de la escritura para mantener el tamaño a raya
        runCatching { enforceBudget(ctx, budgetBytes, pinned + key) }
        return true
    }

    fun remove(ctx: Context, key: String): Boolean {
        val f = keyFile(ctx, key)
        return f.exists() && f.delete()
    }

    private fun File.isRaw() = isFile && name.endsWith(".raw")

    fun usedBytes(ctx: Context): Long {
        val files = dir(ctx).listFiles() ?: return 0L
        return files.filter { it.isRaw() }.sumOf { it.length() }
    }

    fun usedBytes(ctx: Context, projectId: String): Long {
        // Project entries are keys starting with "<projectId>__". The same sanitizing as keyFile
        // keeps this prefix matching the stored names.
        val prefix = projectId.replace(Regex("[^A-Za-z0-9._-]"), "_") + "__"
        val files = dir(ctx).listFiles() ?: return 0L
        return files.filter { it.isRaw() && it.name.startsWith(prefix) }.sumOf { it.length() }
    }

    fun count(ctx: Context): Int {
        val files = dir(ctx).listFiles() ?: return 0
        return files.count { it.isRaw() }
    }

    fun count(ctx: Context, projectId: String): Int {
        val prefix = projectId.replace(Regex("[^A-Za-z0-9._-]"), "_") + "__"
        val files = dir(ctx).listFiles() ?: return 0
        return files.count { it.isRaw() && it.name.startsWith(prefix) }
    }

    /**
     * Borra los más antiguos (LRU por lastModified) hasta quedar por debajo del presupuesto
     * o agotar la lista. Nunca borra `pinned`. Si una entrada no se puede borrar, se omite
     * (sin bucle infinito).
     */
    fun enforceBudget(
        ctx: Context,
        budgetBytes: Long,
        pinned: Set<String> = emptySet(),
    ) {
        // Pinned keys are compared by their sanitized file names.
        val keep = pinned.map { keyFile(ctx, it).name }.toSet()
        val files = dir(ctx).listFiles()?.filter { it.isFile } ?: return
        val byAge = files.sortedBy { it.lastModified() }.toMutableList()
        // The total counts every file in the folder, ".part" temporaries included.
        var total = byAge.sumOf { it.length() }
        var i = 0
        while (total > budgetBytes && i < byAge.size) {
            val f = byAge[i]
            if (f.name !in keep) {
                val size = f.length()
                // The size is read before deleting because length() reports 0 once the file is
                // gone.
                if (f.delete()) total -= size
            }
            i++
        }
    }

    fun clear(ctx: Context): Long {
        val before = usedBytes(ctx)
        // dir() recreates the folder on next use.
        dir(ctx).deleteRecursively()
        return before
    }

    /**
     * Borra del caché SOLO las RAWs de un proyecto concreto.
     * Devuelve los bytes liberados.
     */
    fun clearProject(ctx: Context, projectId: String): Long {
        val prefix = projectId.replace(Regex("[^A-Za-z0-9._-]"), "_") + "__"
        var freed = 0L
        dir(ctx).listFiles()?.forEach { f ->
            if (f.isFile && f.name.startsWith(prefix)) {
                val size = f.length()
                if (f.delete()) freed += size
            }
        }
        return freed
    }
}
