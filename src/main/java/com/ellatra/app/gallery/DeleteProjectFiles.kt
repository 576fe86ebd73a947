package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.EditStore
import com.ellatra.app.data.OfflineStore
import com.ellatra.app.util.ImportCache
import com.ellatra.app.util.RawCache
import java.io.File
import kotlin.Result

/**
 * Efface tous les artefacts LOCAUX du projet (couverture, logo, caches image, offline, éditions).
 *
 * @return le résultat de la purge des éditions sauvegardées.
 */
fun deleteProjectFiles(application: Application, projectId: String): Result<Unit> {
    // Chaque phase est isolée : un stockage indisponible (fichier verrouillé, OfflineStore KO)
    // n'échappe jamais à l'appelant — le nettoyage best-effort ne fait pas échouer la suppression.

    // 1. Artefacts stockés hors du dossier projet.
    runCatching { File(application.filesDir, "covers/$projectId.jpg").delete() }
    // Each delete is wrapped on its own, so a throw on the cover still lets the logo be deleted.
    runCatching { File(application.filesDir, "logos/$projectId.png").delete() }

    // 2. Caches image (RAW + import).
    purgeImageCaches(application = application, projectId = projectId)

    // 3. Charges utiles des SharedPreferences (copies d'offline + éditions sauvegardées).
    return purgeOfflinePayloads(application = application, projectId = projectId)
}

/** Étape isolée « purge des caches » : ses deux classes disjointes de caches (RAW + import). */
private fun purgeImageCaches(application: Application, projectId: String) {
    // Separate wrappers let ImportCache be purged even if RawCache throws.
    runCatching { RawCache.clearProject(application, projectId) }
    runCatching { ImportCache.clearProject(application, projectId) }
}

/** Étape isolée « purge des charges utiles des SharedPreferences » : copies d'offline + éditions sauvegardées. */
private fun purgeOfflinePayloads(application: Application, projectId: String): Result<Unit> {
    // An OfflineStore failure is dropped, so the caller can still get success here.
    runCatching { OfflineStore.clearProject(application, projectId) }
    // Only the EditStore outcome is returned, and its exception comes back as a failure instead of
    // being thrown.
    return runCatching { EditStore.clearProject(application, projectId) }
}
