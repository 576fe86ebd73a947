/*
 * Lists a claim's states; Claim defaults its status to PENDING.
 */
package com.ellatra.app.domain

enum class ClaimStatus {
    PENDING,
    CLAIMED,
    DELIVERED,
}
