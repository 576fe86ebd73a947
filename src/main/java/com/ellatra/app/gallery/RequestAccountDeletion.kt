package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.SupabaseAuth

/** Demande la suppression du compte client, avec son token de session. */
internal suspend fun requestAccountDeletion(viewModel: GalleryViewModel, session: AuthSession) =
    SupabaseAuth(viewModel._backendCfg.value, viewModel.getApplication<Application>())
        .deleteAccount(session.accessToken)
