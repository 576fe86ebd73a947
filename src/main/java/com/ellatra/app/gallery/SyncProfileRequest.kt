package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.SupabaseAuth
import org.json.JSONObject

/** Fetch this account's profile. */
fun syncProfileRequest(viewModel: GalleryViewModel, session: AuthSession): Result<JSONObject> =
    SupabaseAuth(viewModel._backendCfg.value, viewModel.getApplication<Application>()).fetchProfile(session.accessToken)
