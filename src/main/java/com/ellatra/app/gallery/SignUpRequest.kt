package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.SupabaseAuth

/** Create an account. */
fun signUpRequest(viewModel: GalleryViewModel, email: String, password: String, fullName: String): Result<AuthSession> =
    SupabaseAuth(viewModel._backendCfg.value, viewModel.getApplication<Application>()).signUp(email, password, fullName)
