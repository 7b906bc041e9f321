/*
 * Serializable pairing-start request holding a required kind and an optional platform that
 * defaults to null.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PairStartRequest(
    val kind: String,
    val platform: String? = null,
)
