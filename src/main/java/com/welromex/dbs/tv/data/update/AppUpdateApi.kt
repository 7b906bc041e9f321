/*
 * Retrofit service that fetches the newest release, sending platform, channel and running version
 * as query parameters.
 */
package com.welromex.dbs.tv.data.update

import retrofit2.http.GET
import retrofit2.http.Query

const val UPDATE_PLATFORM = "androidtv"

const val UPDATE_CHANNEL = "stable"

interface AppUpdateApi {
    /**
     * Only currentVersion lacks a default.
     */
    @GET("api/app-updates/latest")
    suspend fun latest(
        @Query("platform") platform: String = UPDATE_PLATFORM,
        @Query("channel") channel: String = UPDATE_CHANNEL,
        @Query("currentVersion") currentVersion: String
    ): AppUpdateLatestResponse
}
