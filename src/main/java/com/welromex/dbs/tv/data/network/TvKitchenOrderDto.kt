package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

/**
 * One kitchen order.
 */
@Serializable
data class TvKitchenOrderDto(
    val id: String,
    val orderNumber: Int,
    val status: String,
    val type: String,
    val customerName: String,
    val tableLabel: String? = null,
    val note: String? = null,
    val placedAt: String,
    val items: List<TvOrderItemDto>,
)
