/*
 * Refreshes a session with its refresh token through SupabaseAuth, built from the current backend
 * config.
 */
package com.ellatra.app.gallery

import com.ellatra.app.data.AuthSession
import com.ellatra.app.data.SupabaseAuth

internal fun GalleryViewModel.refreshSessionQuietlyRes(session: AuthSession): Result<AuthSession> =
    SupabaseAuth(_backendCfg.value, getApplication()).refresh(session.refreshToken)
