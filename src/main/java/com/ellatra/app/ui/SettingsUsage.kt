package com.ellatra.app.ui

import androidx.compose.runtime.ProduceStateScope

import com.ellatra.app.domain.Project

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the per-project offline cache sizes off the main thread; projects
 *  without cached data are dropped and rows sort largest-first. */
internal suspend fun ProduceStateScope<List<Pair<Project, Long>>>.loadProjectUsage(
    projects: List<Project>,
    projectCacheBytes: (String) -> Long,
) {
    // The cache callback runs on the IO dispatcher, and value is set only once every read
    // finishes.
    value = withContext(Dispatchers.IO) {
        // Projects with zero bytes are dropped, e.g. sizes A=0, B=5, C=9 give [C, B].
        projects
            .map { it to projectCacheBytes(it.id) }
            .filter { (_, bytes) -> bytes > 0 }
            .sortedByDescending { (_, bytes) -> bytes }
    }
}

/** Reads the offline usage off the main thread. */
internal suspend fun ProduceStateScope<Pair<Long, Int>>.loadOfflineUsage(
    readOfflineUsage: () -> Pair<Long, Int>,
) {
    value = withContext(Dispatchers.IO) { readOfflineUsage() }
}
