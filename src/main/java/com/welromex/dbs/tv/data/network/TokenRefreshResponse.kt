package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

/**
 * A server that does not rotate the refresh token may leave it out; the stored one is kept.
 */
@Serializable
data class TokenRefreshResponse(
    val accessToken: String,
    val refreshToken: String? = null,
)
