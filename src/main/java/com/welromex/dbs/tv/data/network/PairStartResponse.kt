/*
 * Serializable pairing-start reply; pairingId, code and expiresAt are all required strings with no
 * defaults.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PairStartResponse(
    val pairingId: String,
    val code: String,
    val expiresAt: String,
)
