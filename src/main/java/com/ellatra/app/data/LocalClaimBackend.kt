package com.ellatra.app.data

import android.util.Log
import com.ellatra.app.domain.Claim

/**
 * Le store local fait foi : la publication d'un claim ne fait que journaliser
 * et renvoie toujours un succès.
 */
class LocalClaimBackend : ClaimBackend {
    override suspend fun publishClaim(claim: Claim): Result<Unit> {
        // Nothing leaves the device; callers always receive success.
        Log.i("EllaTra", "Claim local (non synchronise) -> photo ${claim.photoHandle}")
        return Result.success(Unit)
    }
}
