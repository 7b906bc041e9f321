package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails when orders or kitchenOrderRingSeconds is absent, since neither has a default.
 */
@Serializable
data class TvKitchenFeedResponse(
    val orders: List<TvKitchenOrderDto>,
    /** Optional; null when the feed omits it. */
    val kitchenOrderAudioUrl: String? = null,
    val kitchenOrderRingSeconds: Int,
)
