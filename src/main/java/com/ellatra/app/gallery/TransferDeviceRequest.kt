package com.ellatra.app.gallery

import android.app.Application
import com.ellatra.app.data.AccessStatus
import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.SupabaseAuth

/**
 * Runs the access check with the transfer flag set, moving this camera to the
 * signed-in account.
 */
fun transferDeviceRequest(viewModel: GalleryViewModel, session: AuthSession): Result<AccessStatus> =
    SupabaseAuth(viewModel._backendCfg.value, viewModel.getApplication<Application>())
        .accessCheck(session.accessToken, true)
