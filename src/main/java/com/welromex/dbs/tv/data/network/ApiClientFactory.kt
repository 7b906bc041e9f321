/*
 * Builds the app's HTTP stack from one base URL: two OkHttp clients and Retrofit service proxies
 * over them. One client is bare; the other adds the version header and any bearer token, and hands
 * 401 replies to TokenAuthenticator. Each service is bound to one client when the factory is
 * built, so whether a call can carry the token is fixed here. A third client shares the auth setup
 * for websockets, and its reads never time out.
 */
package com.welromex.dbs.tv.data.network

import com.welromex.dbs.tv.data.TokenStore
import com.welromex.dbs.tv.data.update.AppUpdateApi
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class ApiClientFactory(private val tokenStore: TokenStore) {
    /**
     * Unknown fields in server JSON are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val contentType = "application/json".toMediaType()

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Logging stays at NONE; raising it would also log the Authorization header on
        // authenticated clients, since the auth interceptor runs before this one.
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val authInterceptor = AuthInterceptor(tokenStore)
    /**
     * The backend's base URL, read in this one place: the JVM system property
     * [BASE_URL_PROPERTY] when set (a run or test points it at its own server), else production.
     */
    private val baseUrl: String = System.getProperty(BASE_URL_PROPERTY) ?: "https://api.sample.example/"
    private val tokenAuthenticator = TokenAuthenticator(tokenStore, baseUrl)

    // No auth headers
    private val plainClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Auth interceptor + authenticator
    private val authenticatedClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .authenticator(tokenAuthenticator)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory(contentType))
        .build()

    /**
     * Device calls exist twice: the plain proxy sends no token, the authenticated one can.
     */
    val plainDeviceApi: DeviceApi = retrofit(plainClient).create(DeviceApi::class.java)
    val authenticatedDeviceApi: DeviceApi = retrofit(authenticatedClient).create(DeviceApi::class.java)
    val tvOrdersApi: TvOrdersApi = retrofit(authenticatedClient).create(TvOrdersApi::class.java)
    val announceApi: AnnounceApi = retrofit(plainClient).create(AnnounceApi::class.java)
    val appUpdateApi: AppUpdateApi = retrofit(plainClient).create(AppUpdateApi::class.java)
    val plainHttpClient: OkHttpClient = plainClient
    /**
     * Same auth chain as authenticatedClient, but a read timeout of 0 disables that timeout, so an
     * open websocket is not cut off while idle.
     */
    val wsHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .authenticator(tokenAuthenticator)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    val apiBaseUrl: String = baseUrl
    /** http becomes ws and https becomes wss. */
    val wsBaseUrl: String = baseUrl.replaceFirst("http", "ws")

    companion object {
        const val BASE_URL_PROPERTY = "welromex.apiBaseUrl"
    }
}
