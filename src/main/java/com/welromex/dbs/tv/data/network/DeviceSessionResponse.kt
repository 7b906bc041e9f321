/*
 * Decoded device session reply; only kind is required, while missing names become null and missing
 * feature flags become false.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSessionResponse(
    val kind: String,
    val restaurantName: String? = null,
    val deviceName: String? = null,
    val kitchenEnabled: Boolean = false,
    val pickupEnabled: Boolean = false,
    val tvEnabled: Boolean = false
)
