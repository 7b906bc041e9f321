/*
 * Deserialized pickup board feed, in which branch and waitingTrackAudioUrl fall back to null when
 * the JSON omits them.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TvPickupFeedResponse(
    val restaurantName: String,
    val branch: String? = null,
    val orders: List<TvPickupOrderDto>,
    val announceLanguages: List<String>,
    val waitingTrackAudioUrl: String? = null,
    val serverTime: String,
)
