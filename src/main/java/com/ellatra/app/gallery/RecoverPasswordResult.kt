package com.ellatra.app.gallery

import com.ellatra.app.data.SupabaseAuth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a new SupabaseAuth from the current backend config per call.
 */
private fun GalleryViewModel.recoverPasswordResult(email: String): Result<Unit> =
    SupabaseAuth(_backendCfg.value, getApplication()).recover(email)

/** Runs the recovery request off the main thread and reports the error message, or null on success. */
internal suspend fun GalleryViewModel.recoverPasswordRes(email: String, onResult: (String?) -> Unit) {
    val res = withContext(Dispatchers.IO) { recoverPasswordResult(email) }
    // A failure without a message also reports null, like success.
    onResult(res.exceptionOrNull()?.message)
}
