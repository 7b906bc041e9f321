/*
 * Serializable reply flag; a body without success decodes as true.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SimpleSuccessDto(
    val success: Boolean = true,
)
