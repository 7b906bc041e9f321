package com.welromex.dbs.tv.data.network

import com.welromex.dbs.tv.data.SessionEvents
import com.welromex.dbs.tv.data.TokenStore
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * On a 401, refreshes the access token once through `api/device/token/refresh` and retries the
 * request with it. A refused refresh clears the session and raises [SessionEvents.forceLogout].
 */
class TokenAuthenticator(
    private val tokenStore: TokenStore,
    private val baseUrl: String,
) : Authenticator {

    private val json = Json { ignoreUnknownKeys = true }
    private val refreshClient = OkHttpClient()

    override fun authenticate(route: Route?, response: Response): Request? {
        // A request that already failed after a refresh is not retried again: no loops.
        if (response.priorResponse != null) return null
        val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
        synchronized(this) {
            val current = tokenStore.getAccessToken() ?: return null
            // Another call refreshed while this one waited: retry with the new token.
            if (current != sent) return response.request.withToken(current)
            val refreshToken = tokenStore.getRefreshToken() ?: return null
            val body = json.encodeToString(TokenRefreshRequest.serializer(), TokenRefreshRequest(refreshToken))
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/device/token/refresh")
                .header("X-App-Version", "1.4.2")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            val refreshed = try {
                refreshClient.newCall(request).execute().use { res ->
                    if (!res.isSuccessful) null
                    else json.decodeFromString(TokenRefreshResponse.serializer(), res.body.string())
                }
            } catch (e: IOException) {
                // The server could not be reached: the session may still be good, so keep it.
                return null
            }
            if (refreshed == null) {
                tokenStore.clear()
                SessionEvents.emitForceLogout()
                return null
            }
            tokenStore.saveTokens(refreshed.accessToken, refreshed.refreshToken ?: refreshToken)
            return response.request.withToken(refreshed.accessToken)
        }
    }

    private fun Request.withToken(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()
}
