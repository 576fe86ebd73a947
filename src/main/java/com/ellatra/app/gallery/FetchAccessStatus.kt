package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.SupabaseAuth

/** Récupère le statut d'accès du client. */
internal suspend fun fetchAccessStatus(viewModel: GalleryViewModel, session: AuthSession) =
    SupabaseAuth(viewModel._backendCfg.value, viewModel.getApplication<Application>())
        .accessCheck(session.accessToken)
