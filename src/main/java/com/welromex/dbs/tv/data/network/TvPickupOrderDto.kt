/*
 * Kotlinx-serializable pickup order holding its number, status text and customer name.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TvPickupOrderDto(
    val orderNumber: Int,
    val status: String,
    val customerName: String,
)
