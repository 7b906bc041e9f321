/*
 * Serializable result pairing an id with its status string; both fields are required when
 * decoding.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TvOrderStatusResultDto(
    val id: String,
    val status: String,
)
