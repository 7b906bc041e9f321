/*
 * Serializable order line item; variantName and note decode as null when absent, but addOns has no
 * default and must be present.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TvOrderItemDto(
    val id: String,
    val name: String,
    val quantity: Int,
    val variantName: String? = null,
    val note: String? = null,
    val addOns: List<String>,
)
