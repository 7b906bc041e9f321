/*
 * Holds the updated order returned by the kitchen status PATCH call.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TvOrderStatusUpdateResponse(
    val order: TvOrderStatusResultDto,
)
