/*
 * Serializable exchange result holding access and refresh tokens, the access-token lifetime, the
 * device id, a kind, and a nested restaurant summary.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PairExchangeResponse(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresIn: Int,
    val deviceId: String,
    val kind: String,
    val restaurant: RestaurantSummaryDto,
)
