/*
 * Serializable restaurant name plus optional branch; a missing branch decodes as null.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RestaurantSummaryDto(
    val name: String,
    val branch: String? = null,
)
