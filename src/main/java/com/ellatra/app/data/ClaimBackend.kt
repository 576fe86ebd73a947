package com.ellatra.app.data

import com.ellatra.app.domain.Claim

/** Destination des claims (photo réclamée par un client via le QR). */
interface ClaimBackend {
    suspend fun publishClaim(claim: Claim): Result<Unit>
}
