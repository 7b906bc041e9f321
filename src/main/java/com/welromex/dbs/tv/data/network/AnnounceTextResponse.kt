/*
 * Body of the announce-text reply, decoded by kotlinx.serialization into its one text field.
 */
package com.welromex.dbs.tv.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AnnounceTextResponse(val text: String)
