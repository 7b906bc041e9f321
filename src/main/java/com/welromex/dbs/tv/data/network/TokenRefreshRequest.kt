/*
 * Serializable body carrying the stored refresh token to the refresh endpoint.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TokenRefreshRequest(
    val refreshToken: String,
)
