package com.ellatra.app.domain

/**
 * Base URL of the claim endpoint. A claim token is appended to form the link.
 */
object ClaimConfig {
    /**
     * Keep the trailing slash: urlFor concatenates without adding a separator.
     */
    const val BASE_URL = "https://ellatra.example/c/"

    fun urlFor(token: String) = "$BASE_URL$token"
}
