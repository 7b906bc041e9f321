/*
 * Retrofit routes for device pairing (start, poll status by pairing id, exchange), token refresh,
 * session lookup, logout and websocket tickets.
 */
package com.welromex.dbs.tv.data.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Whether a call carries a token depends on which proxy ApiClientFactory builds it on:
 * plainDeviceApi or authenticatedDeviceApi.
 */
interface DeviceApi {
    @POST("api/device/pair/start")
    suspend fun pairStart(@Body body: PairStartRequest): PairStartResponse

    @GET("api/device/pair/{id}/status")
    suspend fun pairStatus(@Path("id") pairingId: String): PairStatusResponse

    @POST("api/device/pair/exchange")
    suspend fun pairExchange(@Body body: PairExchangeRequest): PairExchangeResponse

    @POST("api/device/token/refresh")
    suspend fun refresh(@Body body: TokenRefreshRequest): TokenRefreshResponse

    @GET("api/device/session")
    suspend fun session(): DeviceSessionResponse

    @POST("api/device/logout")
    suspend fun logout(): SimpleSuccessDto

    @POST("api/device/ws/ticket")
    suspend fun wsTicket(): WsTicketResponse

}
