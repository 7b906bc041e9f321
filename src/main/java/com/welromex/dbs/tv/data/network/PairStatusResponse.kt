/*
 * Serializable pairing status held as a raw string, with restaurantName decoding to null when
 * absent.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PairStatusResponse(
    val status: String,
    val restaurantName: String? = null,
)
