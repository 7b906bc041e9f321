/*
 * Serializable body for an order status change, where cancelReason is optional and defaults to
 * null.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class OrderStatusUpdateRequest(
    val status: String,
    val cancelReason: String? = null
)
