/*
 * Kotlinx-serializable response with one ticket string, which decoding requires because it has no
 * default.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class WsTicketResponse(
    val ticket: String,
)
