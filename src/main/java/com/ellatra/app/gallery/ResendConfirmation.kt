/*
 * Resends the sign-up confirmation email through the backend auth client on the IO dispatcher,
 * then hands onResult the failure message.
 */
package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.SupabaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-sends the sign-up confirmation link — wraps SupabaseAuth.resendConfirmation. null = sent. */
suspend fun resendConfirmation(viewModel: GalleryViewModel, email: String, onResult: (String?) -> Unit) {
    val res = withContext(Dispatchers.IO) {
        SupabaseAuth(viewModel._backendCfg.value, viewModel.getApplication<Application>()).resendConfirmation(email)
    }
    val err = res.exceptionOrNull()?.message
    // onResult runs after withContext returns, so it runs on the caller's own dispatcher.
    onResult(err)
}
