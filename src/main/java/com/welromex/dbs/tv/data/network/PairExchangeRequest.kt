/*
 * Serializable request body that carries a pairing id together with a code.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PairExchangeRequest(
    val pairingId: String,
    val code: String,
)
