package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.OfflineStore
import com.ellatra.app.util.ImportCache
import com.ellatra.app.util.RawCache

/**
 * Purge les caches image (RawCache + ImportCache) et l'offline du projet [projectId].
 *
 * @return le nombre d'octets libérés sur les caches image.
 */
fun clearProjectCaches(application: Application, projectId: String): Long {
    var freed = 0L
    freed += RawCache.clearProject(application, projectId)
    freed += ImportCache.clearProject(application, projectId)
    // This call's result is not added, so the returned total counts only the two image caches.
    OfflineStore.clearProject(application, projectId)
    return freed
}
