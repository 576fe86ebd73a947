package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.SupabaseAuth

// One-shot Supabase auth calls. Each returns the raw Result; the caller decides how to surface errors.

/** Sign in with email and password. */
fun signInRequest(viewModel: GalleryViewModel, email: String, password: String): Result<AuthSession> =
    SupabaseAuth(viewModel._backendCfg.value, viewModel.getApplication<Application>()).signIn(email, password)
