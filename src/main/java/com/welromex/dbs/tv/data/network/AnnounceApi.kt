/*
 * Retrofit endpoint that fetches announce text for an order number and language; a null name
 * leaves its query parameter out.
 */
package com.welromex.dbs.tv.data.network

import retrofit2.http.GET
import retrofit2.http.Query

interface AnnounceApi {
    @GET("api/order/announce-text")
    suspend fun announceText(
        @Query("lang") lang: String,
        @Query("orderNumber") orderNumber: Int,
        @Query("name") name: String? = null,
    ): AnnounceTextResponse

}
