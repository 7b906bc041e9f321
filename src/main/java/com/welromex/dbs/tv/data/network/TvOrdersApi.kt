/*
 * Declares the Retrofit suspend calls a TV screen uses to read the kitchen and pickup feeds and to
 * change an order's status.
 */
package com.welromex.dbs.tv.data.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path

interface TvOrdersApi {
    @GET("api/device/tv/kitchen/orders")
    suspend fun kitchenOrders(): TvKitchenFeedResponse

    /**
     * orderId fills the {id} path segment.
     */
    @PATCH("api/device/tv/kitchen/orders/{id}/status")
    suspend fun updateKitchenOrderStatus(
        @Path("id") orderId: String,
        @Body body: OrderStatusUpdateRequest,
    ): TvOrderStatusUpdateResponse

    @GET("api/device/tv/pickup")
    suspend fun pickupBoard(): TvPickupFeedResponse
}
