package com.ellatra.app.gallery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Efface localement un LOT de photos : les copies locales sont supprimées en Dispatchers.IO,
 * puis les photos quittent le cache mémoire, les photos offline et les handles sauvegardés.
 * Leur handle va dans [_hiddenHandles], puis le budget de cache est revérifié.
 *
 * Une seule mutation d'état groupée par flux pour tout le lot.
 */
suspend fun deleteLocalBatchWork(viewModel: GalleryViewModel, items: List<PhotoItem>, onDone: () -> Unit) {
    // Files are removed on IO and this finishes before any in-memory state changes.
    withContext(Dispatchers.IO) { removeLocalCopies(viewModel, items) }
    // Sets make duplicate items harmless and keep the membership tests below cheap.
    val handles = items.map { it.handle }.toSet()
    val names = items.map { it.photo.name }.toSet()
    synchronized(viewModel.fullCache) { handles.forEach { viewModel.fullCache.remove(it) } }
    // Un seul filtrage pour tout le lot.
    viewModel._offlinePhotos.update { list -> list.filterNot { it.name in names } }
    viewModel._savedHandles.update { it - handles }
    viewModel._hiddenHandles.update { it + handles }
    // The budget check runs after the caches shrink; onDone fires last, after every update.
    viewModel.checkCacheBudget(); onDone()
}
